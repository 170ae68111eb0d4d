package com.dropbox.sync.android;

/**
 * Thrown for the EXISTS API usage error.
 */
public class DbxException$Exists extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$Exists(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
