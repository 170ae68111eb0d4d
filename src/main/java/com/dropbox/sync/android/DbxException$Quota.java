package com.dropbox.sync.android;

/**
 * Thrown for the QUOTA network error, and not a subclass of Network.
 */
public class DbxException$Quota extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$Quota(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
