package com.dropbox.sync.android;

/**
 * A summary of the sync status.
 */
public final class DbxSyncStatus {

    public final static class OperationStatus {
        /**
         * True if this operation is in progress.
         */
        public final boolean inProgress;

        /**
         * The failure of this operation, or null if there is none.
         */
        public final DbxException failure;

        /**
         * failure may be null, meaning the operation has no failure.
         */
        OperationStatus(boolean inProgress, DbxException failure) {
            this.inProgress = inProgress;
            this.failure = failure;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            // Example output: "<idle>" or "<in progress, failure=...>".
            result.append("<").append(inProgress ? "in progress" : "idle");
            if (failure != null) {
                result.append(", failure=").append(failure);
            }
            result.append(">");
            return result.toString();
        }
    }

    public final boolean isSyncActive;

    public final OperationStatus metadata;

    public final OperationStatus download;

    public final OperationStatus upload;

    /**
     * @return True if any of the operations are in progress. False otherwise.
     */
    public boolean anyInProgress() {
        return metadata.inProgress || download.inProgress || upload.inProgress;
    }

    /**
     * @return The first non-null failure of metadata, download and upload,
     *     or null if there is none.
     */
    public DbxException anyFailure() {
        // Fixed priority of metadata, then download, then upload. Only the first failure found is
        // returned.
        if (metadata.failure != null) return metadata.failure;
        if (download.failure != null) return download.failure;
        if (upload.failure != null) return upload.failure;
        return null;
    }

    DbxSyncStatus(boolean isSyncActive, OperationStatus metadata,
            OperationStatus download, OperationStatus upload) {

        this.isSyncActive = isSyncActive;

        // These null checks let anyInProgress, anyFailure and toString dereference all three
        // statuses without checks of their own.
        if (metadata == null) {
            throw new NullPointerException("metadata must be non-null.");
        }
        this.metadata = metadata;

        if (download == null) {
            throw new NullPointerException("download must be non-null.");
        }
        this.download = download;

        if (upload == null) {
            throw new NullPointerException("upload must be non-null.");
        }
        this.upload = upload;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Example output: "<sync idle, metadata <idle>, download <idle>, upload <idle>>".
        result.append("<").append(isSyncActive ? "sync active" : "sync idle");
        result.append(", metadata ").append(metadata);
        result.append(", download ").append(download);
        result.append(", upload ").append(upload);
        result.append(">");
        return result.toString();
    }
}
