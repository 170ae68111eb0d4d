/*
 * Dialog button handler that only calls cancel() on its dialog, which also runs any
 * OnCancelListener set on that dialog.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class ThumbnailDeleteCancelListener implements DialogInterface.OnClickListener {
	final DisplayThumbnailsActivity activity;

	ThumbnailDeleteCancelListener(DisplayThumbnailsActivity context) {
		activity = context;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
