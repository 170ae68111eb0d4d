package com.dropbox.sync.android;

/**
 * Thrown for TIMEOUT errors. It extends DbxException directly, not Network.
 */
public class DbxException$NetworkTimeout extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$NetworkTimeout(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
