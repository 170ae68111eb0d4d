/*
 * Checks whether the file sync tracker has finished and, if so, shows a finishing dialog with the
 * upload counters: total, succeeded, failed and not yet started. While the sync is still running
 * it does nothing, so it must be run again to report later.
 */
package com.norteren.mediapocket.app.activity;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.DialogHelper;

class SyncFinishedRunnable implements Runnable{


	SyncStatusActivity activity;
    SyncFinishedRunnable(SyncStatusActivity activity){
    	this.activity = activity;
    }
		@Override
		public void run() {
			
			if (activity.fileSyncTracker.isFinished()) {
				String dialogTitle = activity.getString(R.string.sync_finished_txt);
				// Each counter follows its label directly, one per line, and a newline also ends
				// the last line.
				String finishingTxt = activity.getString(R.string.upload_finished_txt)+"\n"
						              +activity.getString(R.string.file_count_txt)+activity.syncCounters.getTotalCount()+"\n"
						              +activity.getString(R.string.successfully_uploaded_txt)+activity.syncCounters.getSuccessCount()+"\n"
						              +activity.getString(R.string.failed_uploaded_txt)+activity.syncCounters.getFailedCount()+"\n"
						              +activity.getString(R.string.not_started_yet_txt)+activity.syncCounters.getRemainingCount()+"\n";
				DialogHelper.showFinishingDialog(activity, activity, dialogTitle, finishingTxt);
			}

		}
		
	}
