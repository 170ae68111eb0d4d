/*
 * Confirm handler that starts UploadService from the AppSettings activity's application context,
 * with broadcastAction "button clicked" and state true; unlike the download listener it adds no
 * download extra.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.norteren.mediapocket.app.systemServices.UploadService;

class StartUploadListener implements DialogInterface.OnClickListener {
	final AppSettings settings;

	StartUploadListener(AppSettings context) {
		settings = context;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent uploadService = new Intent(settings.getApplicationContext(), UploadService.class);
		uploadService.putExtra("broadcastAction", "button clicked");
		uploadService.putExtra("state", true);
		
		//Start the upload service
		settings.getApplicationContext().startService(uploadService);

	}
}
