/*
 * Answers No in the download confirmation by cancelling the dialog; nothing is fetched.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnClickListener {

		ActionModeCallback actionModeCallback;
		DownloadCancelListener(ActionModeCallback actionModeCallback){
			this.actionModeCallback = actionModeCallback;
		}
		public void onClick(DialogInterface dialog, int id) {

			dialog.cancel();

		}
	}
