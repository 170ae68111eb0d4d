/*
 * Holds one progress report for a single file and, when run, pushes it into the sync status
 * activity as the progress bar value, the file name and a status line combining the formatted
 * transferred size with the status label.
 */
package com.norteren.mediapocket.app.activity;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.AppUtils;

class ProgressUpdateRunnable implements Runnable {
	final SyncStatusActivity activity;
	final float progress;
	final String fileName;
	final long transferredBytes;
	final int statusCode;

	 ProgressUpdateRunnable(SyncStatusActivity syncStatusActivity,
			float progress, String fileName,
			long transferredBytes, int statusCode) {
		this.activity = syncStatusActivity;
		this.progress = progress;
		this.fileName = fileName;
		this.transferredBytes = transferredBytes;
		this.statusCode = statusCode;
	}

	@Override
	public void run() {
		// The cast truncates rather than rounds, so 99.9 shows as 99.
		activity.getFileProgressBar().setProgress((int) progress);

		activity.getFileNameText().setText(fileName);

		activity.getStatusText().setText(activity.getString(R.string.transfered_size_txt) + " = "
				+ AppUtils.formatFileSize(transferredBytes, activity.getApplicationContext())
				+ " ," + activity.getString(R.string.status_txt) + " = "
				+ activity.statusLabel(statusCode));

	}
	
}
