/*
 * Confirm handler that starts DownloadService for all files: the intent carries broadcastAction
 * "button clicked", state true and download "all", and is started from the AppSettings activity's
 * application context.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.norteren.mediapocket.app.systemServices.DownloadService;
import com.norteren.mediapocket.app.utils.PrefKeys;

class StartDownloadListener implements DialogInterface.OnClickListener {
	final AppSettings settings;

	StartDownloadListener(AppSettings context) {
		settings = context;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The application context, not the activity, is used both to build the intent and to start
		// the service.
		Intent downloadService = new Intent(settings.getApplicationContext(), DownloadService.class);
		downloadService.putExtra("broadcastAction", "button clicked");
		downloadService.putExtra("state", true);
		downloadService.putExtra("download", "all");
		
		// Verbose log only when PrefKeys.verboseLogging is set.
		if(PrefKeys.verboseLogging)
			Log.v(settings.logTag, "Starting download service!");
		//Start the download service
		settings.getApplicationContext().startService(downloadService);
		
	}
}
