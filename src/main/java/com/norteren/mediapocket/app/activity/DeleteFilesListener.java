/*
 * Confirm handler that starts a FileDeleteTask with the application context and the AppSettings
 * activity, passing the single argument "deleteFiles".
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

import com.norteren.mediapocket.app.tasks.FileDeleteTask;

class DeleteFilesListener implements DialogInterface.OnClickListener {
	final AppSettings settings;

	DeleteFilesListener(AppSettings context) {
		settings = context;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// delete all the files
		FileDeleteTask fdt = new FileDeleteTask(settings.getApplicationContext(),settings);
		fdt.execute("deleteFiles");
	}
}
