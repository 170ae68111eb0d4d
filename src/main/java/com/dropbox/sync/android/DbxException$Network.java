package com.dropbox.sync.android;

/**
 * Fallback for unlisted network codes, not the parent of other network exceptions.
 */
public class DbxException$Network extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$Network(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
