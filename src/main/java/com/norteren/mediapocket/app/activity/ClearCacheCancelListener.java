/*
 * Button listener that closes the clicked dialog by cancelling it and changes no setting; it only
 * holds the AppSettings it was built with.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class ClearCacheCancelListener implements DialogInterface.OnClickListener {
	/**
	 * The AppSettings instance handed in at construction.
	 */
	final AppSettings settings;

	ClearCacheCancelListener(AppSettings context) {
		settings = context;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cancel() rather than dismiss(), so any cancel listener also runs.
		dialog.cancel();

	}

}
