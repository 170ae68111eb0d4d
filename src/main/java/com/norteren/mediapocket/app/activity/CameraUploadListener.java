/*
 * Confirm handler for the camera dialog: passes its Uri to the activity's copySharedFile with the
 * category "photo", shows a long toast if that throws IOException, and then finishes the activity.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.IOException;

class CameraUploadListener implements DialogInterface.OnClickListener {
	final CameraDialogActivity activity;
	final Uri uri;

	CameraUploadListener(CameraDialogActivity context, Uri uri) {
		activity = context;
		this.uri = uri;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A failed copy is printed and shown to the user; the activity still finishes below either way.
		try {
			activity.copySharedFile(uri, "photo");
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(activity.getApplicationContext(),
					activity.getString(R.string.file_copy_failed_txt), Toast.LENGTH_LONG).show();
		}
		// Logs only when the global PrefKeys.verboseLogging switch is on, using the activity's
		// fileTag.
		if(PrefKeys.verboseLogging)
			Log.v(activity.fileTag, "Starting download service!");
		activity.finish();
	}
}
