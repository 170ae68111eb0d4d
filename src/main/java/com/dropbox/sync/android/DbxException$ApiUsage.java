package com.dropbox.sync.android;

/**
 * Fallback for API usage errors without a more specific subclass.
 */
public class DbxException$ApiUsage extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$ApiUsage(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
