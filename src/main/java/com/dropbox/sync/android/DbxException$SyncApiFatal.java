package com.dropbox.sync.android;

/** Unchecked fatal error raised by the sync API. */
class DbxException$SyncApiFatal extends RuntimeException {
    public static final long serialVersionUID = 0;
    /**
     * Unchecked, so it propagates without throws clauses, and the given cause is kept.
     */
    public DbxException$SyncApiFatal(String message, Throwable cause) {
        super(message, cause);
    }
}
