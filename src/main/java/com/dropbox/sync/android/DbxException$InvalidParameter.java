package com.dropbox.sync.android;

/**
 * Thrown for INVALID, and for path errors other than null or memory.
 */
public class DbxException$InvalidParameter extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$InvalidParameter(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
