package com.dropbox.sync.android;

/**
 * Thrown for DISKSPACE. Handlers for RecoverableSystem catch it too.
 */
public class DbxException$DiskSpace extends DbxException$RecoverableSystem {
    private static final long serialVersionUID = 1L;

    DbxException$DiskSpace(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
