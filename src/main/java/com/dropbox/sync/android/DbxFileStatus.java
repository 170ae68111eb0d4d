package com.dropbox.sync.android;

/**
 * Status of a file.
 */
public final class DbxFileStatus {
    /**
     * The types of pending operations a file can have.
     */
    public enum PendingOperation {
        /** No pending operations. */
        NONE ("idle"),
        /** The file is pending an upload. */
        UPLOAD ("uploading"),
        /** The file is pending a download. */
        DOWNLOAD ("downloading");

        private final String mActivityDesc;

        PendingOperation(String activityDesc) {
            mActivityDesc = activityDesc;
        }

        /**
         * Supplies the short activity word that toString prints.
         */
        String getActivityDesc() {
            return mActivityDesc;
        }
    }

    /**
     * True if the file is cached.
     */
    public boolean isCached;

    /**
     * True if the locally cached version is the latest.
     */
    public boolean isLatest;

    /**
     * The type of the current pending operation, if any.
     */
    public final PendingOperation pending;

    /**
     * The error associated with a file's status, if any.
     */
    public final DbxException failure;

    /**
     * Size in bytes of completed transfer.
     */
    public final long bytesTransferred;

    /**
     * Total expected transfer size in bytes.
     */
    public final long bytesTotal;

    DbxFileStatus(boolean isCached, boolean isLatest, PendingOperation pending, DbxException failure,
                  long bytesTransferred, long bytesTotal) {
        this.isCached = isCached;
        this.isLatest = isLatest;
        // Pending must be non-null, because equals, hashCode and toString all call methods on it
        // without a null check.
        if (pending == null) {
            throw new NullPointerException("upload must be non-null.");
        }
        this.pending = pending;
        this.failure = failure;
        this.bytesTransferred = bytesTransferred;
        this.bytesTotal = bytesTotal;
    }

    @Override
    public boolean equals(Object obj) {
        // returning true if these two vars are the same.
        if (this == obj) { return true; }
        if (!(obj instanceof DbxFileStatus)) { return false; }
        DbxFileStatus other = (DbxFileStatus) obj;

        // check all of the components that can change.
        return (isCached == other.isCached) &&
               (isLatest == other.isLatest) &&
               (pending.equals(other.pending)) &&
               (failure == null ? other.failure == null : failure.equals(other.failure)) &&
               (bytesTransferred == other.bytesTransferred) &&
               (bytesTotal == other.bytesTotal);
    }

    /**
     * Uses the same six fields as equals, so equal statuses always hash alike.
     */
    @Override
    public int hashCode() {
        int result = 1;
        // Booleans map to 11 or 22 rather than 0 or 1, so false still changes the hash.
        result = 31 * result + (isCached ? 11 :  22);
        result = 31 * result + (isLatest ? 11 : 22);
        result = 31 * result + pending.hashCode();
        result = 31 * result + (failure == null ? 0 : failure.hashCode());
        // Folds the high 32 bits into the low ones, so 2^32 + 5 hashes as 4 instead of losing the
        // high bit.
        result = 31 * result + (int) (bytesTransferred ^ (bytesTransferred >>> 32));
        result = 31 * result + (int) (bytesTotal ^ (bytesTotal >>> 32));
        return result;
    }

    /**
     * Gives e.g. "<cached, latest, idle, 10/100 bytes>"; the failure is never shown.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(isCached ? "cached" : "uncached")
          .append(isLatest ? ", latest" : ", stale").append(", ")
          .append(pending.getActivityDesc()).append(", ")
          .append(bytesTransferred).append("/").append(bytesTotal).append(" bytes>");
        return sb.toString();
    }
}
