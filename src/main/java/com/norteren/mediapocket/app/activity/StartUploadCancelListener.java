/*
 * Button listener that cancels the clicked dialog; it keeps the AppSettings reference it was given
 * and nothing more.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class StartUploadCancelListener implements DialogInterface.OnClickListener {
	final AppSettings settings;

	StartUploadCancelListener(AppSettings context) {
		settings = context;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cancel() rather than dismiss(), so any cancel listener also runs.
		dialog.cancel();
	}
}
