/*
 * Holds one snapshot of four upload counters and, when run, writes each one as text into its count
 * view on the sync status activity.
 */
package com.norteren.mediapocket.app.activity;

class CountsUpdateRunnable implements Runnable {
	final SyncStatusActivity activity;
	final int fileCount;
	final int successCount;
	final int failedCount;
	final int pendingCount;
	 CountsUpdateRunnable(SyncStatusActivity syncStatusActivity,
			int fileCount, int successCount,
			int failedCount, int pendingCount) {
		
		this.activity = syncStatusActivity;
		this.fileCount = fileCount;
		this.successCount = successCount;
		this.failedCount = failedCount;
		this.pendingCount = pendingCount;
		
	}

	@Override
	public void run() {
		// Adding an empty string turns the int into decimal text, e.g. 12 becomes "12"; setText
		// with a bare int would be read as a resource id instead.
		activity.getFileCountText().setText(fileCount + "");

		
		activity.getSuccessCountText().setText(successCount + "");

		
		activity.getFailedCountText().setText(failedCount + "");
		
		activity.getNotStartedText().setText(pendingCount + "");

	}
	
}
