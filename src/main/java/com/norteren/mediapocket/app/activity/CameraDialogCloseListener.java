package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

/**
 * Listener for cancel button on dialog
 * cancels the dialog and closes the activity
 * 
 * @see CameraDialogActivity
 *
 */
class CameraDialogCloseListener implements DialogInterface.OnClickListener {
	final CameraDialogActivity activity;

	CameraDialogCloseListener(CameraDialogActivity context) {
		activity = context;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog is cancelled before finish() so it closes before its activity goes.
		dialog.cancel();
		activity.finish();
		
	}
}
