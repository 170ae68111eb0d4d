/*
 * Holds the AppSettings it was built with; the click cancels the dialog, so a cancel listener on
 * it still runs.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

/**
 * Closes the dialog without changing any setting.
 */
class UnlinkCancelListener implements DialogInterface.OnClickListener {

	AppSettings settings;
    UnlinkCancelListener(AppSettings settings) {
    	this.settings = settings;
    }
	
	
	@Override
    public void onClick(DialogInterface dialog, int id) {
		
		// cancel() rather than dismiss(), so any cancel listener also runs.
		dialog.cancel();

		
    }
}
