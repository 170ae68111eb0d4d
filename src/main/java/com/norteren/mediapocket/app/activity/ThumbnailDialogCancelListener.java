/*
 * Button handler that just cancels the clicked dialog, triggering any cancel listener registered
 * on it and nothing else.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class ThumbnailDialogCancelListener implements DialogInterface.OnClickListener {
	final DisplayThumbnailsActivity activity;

	ThumbnailDialogCancelListener(DisplayThumbnailsActivity context) {
		activity = context;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
