package com.dropbox.sync.android;

/**
 * Thrown for CONNECTION errors. It extends DbxException directly, not Network.
 */
public class DbxException$NetworkConnection extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$NetworkConnection(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
