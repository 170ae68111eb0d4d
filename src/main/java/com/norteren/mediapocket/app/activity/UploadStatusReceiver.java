/*
 * Receives upload broadcasts for the sync status activity and updates its views directly from the
 * intent extras. A summary action sets the three count views and, once syncFinished is true, shows
 * a finishing dialog. A per-file info action updates the progress bar, file name, thumbnail and
 * status line. Intents without extras, and other actions, change nothing.
 */
package com.norteren.mediapocket.app.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.DialogHelper;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;

class UploadStatusReceiver extends BroadcastReceiver {

	final SyncStatusActivity activity;
	

	 UploadStatusReceiver(SyncStatusActivity syncStatusActivity) {
		this.activity = syncStatusActivity;
	}

	@TargetApi(12)
	@Override
	public void onReceive(Context ctx, Intent intent) {
		Bundle b = intent.getExtras();
		String action = intent.getAction();
		if (b != null) {

			// upload summary
			if (action.equals("uploadSummaryNotification")) {

				// Missing counts show as 0.
				int fileCount = b.getInt("fileCount", 0);
				int failedCount = b.getInt("failedCount", 0);
				int successCount = b.getInt("successCount", 0);

				boolean syncFinished = b.getBoolean("syncFinished", false);

				activity.getFileCountText().setText("" + fileCount);

				activity.getSuccessCountText().setText("" + successCount);

				activity.getFailedCountText().setText("" + failedCount);

				if (syncFinished == true) {

					// The dialog totals come from activity.syncCounters, not from the extras just
					// shown, so the two sets of numbers can differ.
					String fileCountText = activity.getString(R.string.file_count_txt) + activity.syncCounters.getTotalCount();
					String successCountText = activity.getString(R.string.successfully_uploaded_txt) + activity.syncCounters.getSuccessCount();
					String failedCountText = activity.getString(R.string.failed_uploaded_txt) + activity.syncCounters.getFailedCount();

					DialogHelper.showFinishingDialog(activity.getApplicationContext(), activity,
							activity.getString(R.string.sync_finished_txt), "Uploading finished!\n" + fileCountText + "\n" + successCountText + "\n" + failedCountText
									+ "\n");

				}

			} else if (action.equals("com.example.file.uploadinfo")) {

				// update status fields

				String fileName = b.getString(DropboxSyncHelper.FILE_NAME_KEY);

				long sizeTransferred = b.getLong(DropboxSyncHelper.SIZE_TRANSFERRED_KEY, 0);

				float progress = b.getFloat(DropboxSyncHelper.PROGRESS_KEY, 0);

				// A missing status code defaults to 1 before statusLabel turns it into text.
				int statusCode = b.getInt(DropboxSyncHelper.SYNC_STATUS_KEY, 1);

				String md5 = b.getString("fileMD5");

				// The cast truncates, so a progress of 42.7 shows as 42.
				activity.getFileProgressBar().setProgress((int) progress);

				activity.getFileNameText().setText(fileName);

				activity.showThumbnail(md5);

				activity.getStatusText().setText(
						activity.getString(R.string.transfered_size_txt) + " = " + AppUtils.formatFileSize(sizeTransferred, activity.getApplicationContext())
								+ " ," + activity.getString(R.string.status_txt) + " = " + activity.statusLabel(statusCode));

			}

		}
	}

}
