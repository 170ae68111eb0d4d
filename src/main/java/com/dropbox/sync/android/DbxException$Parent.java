package com.dropbox.sync.android;

/**
 * Thrown for the PARENT API usage error.
 */
public class DbxException$Parent extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$Parent(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
