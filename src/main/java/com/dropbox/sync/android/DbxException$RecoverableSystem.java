package com.dropbox.sync.android;

/**
 * Recoverable system errors other than DISKSPACE. Also the parent of DiskSpace.
 */
public class DbxException$RecoverableSystem extends DbxException {
    private static final long serialVersionUID = 1L;

    DbxException$RecoverableSystem(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}
