/*
 * Confirm handler that starts a FileDeleteTask with the application context and the AppSettings
 * activity, passing "deleteFiles" followed by "unlink" as its arguments.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

import com.norteren.mediapocket.app.tasks.FileDeleteTask;

class DeleteFilesUnlinkListener implements DialogInterface.OnClickListener {
	final AppSettings settings;

	DeleteFilesUnlinkListener(AppSettings context) {
		settings = context;
    }
	            	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileDeleteTask fdt = new FileDeleteTask(settings.getApplicationContext(),settings);
		fdt.execute("deleteFiles","unlink");
	}
}
