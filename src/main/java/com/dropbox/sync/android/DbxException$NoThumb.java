package com.dropbox.sync.android;

/**
 * Thrown for the NO_THUMB API usage error.
 */
public class DbxException$NoThumb extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$NoThumb(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
