package com.dropbox.sync.android;

/**
 * Thrown for the DISALLOWED API usage error.
 */
public class DbxException$Disallowed extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$Disallowed(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
