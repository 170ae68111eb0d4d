package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class DismissDialogListener2 implements DialogInterface.OnClickListener {
	final AppSettings settings;

	DismissDialogListener2(AppSettings context) {
		settings = context;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// dismiss() rather than cancel(), so no cancel listener is called.
		dialog.dismiss();
	}
}
