package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final AppSettings settings;

	CancelDialogListener(AppSettings instance) {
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
