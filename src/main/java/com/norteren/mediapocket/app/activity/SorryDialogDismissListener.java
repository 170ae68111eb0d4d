/*
 * Button listener that closes the clicked dialog and only stores the AppSettings instance it was
 * built with.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class SorryDialogDismissListener implements DialogInterface.OnClickListener {
	final AppSettings settings;

	SorryDialogDismissListener(AppSettings context) {
		settings = context;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// dismiss() rather than cancel(), so no cancel listener is called.
		dialog.dismiss();
	}
}
