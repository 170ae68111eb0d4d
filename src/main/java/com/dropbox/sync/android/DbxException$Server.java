package com.dropbox.sync.android;

/**
 * Thrown for the SERVER network error, and not a subclass of Network.
 */
public class DbxException$Server extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$Server(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
