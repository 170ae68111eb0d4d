package com.dropbox.sync.android;

/**
 * Thrown for the NOTFOUND API usage error.
 */
public class DbxException$NotFound extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$NotFound(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
