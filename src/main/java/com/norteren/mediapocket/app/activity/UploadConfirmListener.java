package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Listener if user confirms upload
 * starts the upload service
 * 
 * @see UploadDialogActivity
 *
 */
class UploadConfirmListener implements DialogInterface.OnClickListener {
	final UploadDialogActivity uploadActivity;
	final Intent uploadIntent;

	UploadConfirmListener(UploadDialogActivity context,Intent intent) {
		uploadActivity = context;
		uploadIntent = intent;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The service starts and the cancelFlag is reset before finish() closes this dialog
		// activity.
		uploadActivity.startService(uploadIntent);
		uploadActivity.cancelFlag.reset();
		uploadActivity.finish();
		
	}
}
