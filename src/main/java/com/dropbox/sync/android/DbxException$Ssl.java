package com.dropbox.sync.android;

/**
 * Thrown for the SSL network error, and not a subclass of Network.
 */
public class DbxException$Ssl extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$Ssl(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
