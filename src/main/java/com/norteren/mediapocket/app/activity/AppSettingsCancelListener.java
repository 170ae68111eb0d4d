package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

/**
 * Closes the dialog without changing any setting.
 */
class AppSettingsCancelListener implements DialogInterface.OnClickListener {

	AppSettings settings;
    AppSettingsCancelListener(AppSettings settings) {
    	this.settings = settings;
    }
	
	
	@Override
    public void onClick(DialogInterface dialog, int id) {
		
		dialog.cancel();

		
    }
}
