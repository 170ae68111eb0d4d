/*
 * Button listener that cancels the clicked dialog; the AppSettings passed in is kept but not used
 * here.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class StartDownloadCancelListener implements DialogInterface.OnClickListener {
	final AppSettings settings;

	StartDownloadCancelListener(AppSettings instance) {
		this.settings = instance;
	}

	/**
	 * Only cancels the clicked dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();

	}

}
