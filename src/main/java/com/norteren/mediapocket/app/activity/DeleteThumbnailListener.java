/*
 * Confirm handler that starts a FileDeleteTask with the application context, the AppSettings
 * activity and the single argument "deleteThumbnail", the same task class the file-deletion
 * listeners use.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

import com.norteren.mediapocket.app.tasks.FileDeleteTask;

class DeleteThumbnailListener implements DialogInterface.OnClickListener {
	final AppSettings settings;

	DeleteThumbnailListener(AppSettings context) {
		settings = context;
    }
	            	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// delete all the thumbnails
		FileDeleteTask fdt = new FileDeleteTask(settings.getApplicationContext(), settings);
		fdt.execute("deleteThumbnail");
	}
}
