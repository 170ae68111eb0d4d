/*
 * Button listener that closes the clicked dialog through cancel and touches nothing else; the
 * AppSettings it is given is only stored.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class ClearThumbnailsCancelListener implements DialogInterface.OnClickListener {
	final AppSettings settings;

	ClearThumbnailsCancelListener(AppSettings context) {
		settings = context;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancelling also runs any cancel listener set on the dialog.
		dialog.cancel();
	}

}
