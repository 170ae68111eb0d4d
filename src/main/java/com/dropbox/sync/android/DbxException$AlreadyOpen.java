package com.dropbox.sync.android;

/**
 * Thrown for the ALREADYOPEN API usage error.
 */
public class DbxException$AlreadyOpen extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$AlreadyOpen(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
