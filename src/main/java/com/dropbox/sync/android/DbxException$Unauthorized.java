package com.dropbox.sync.android;

public class DbxException$Unauthorized extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$Unauthorized(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }

    /**
     * Builds an AUTH error with no cause when only a message is available.
     */
    DbxException$Unauthorized(String message) {
        this(DbxError.AUTH, message, null);
    }
}
