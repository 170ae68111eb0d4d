/*
 * Holds the ActionModeCallback it was given; clicking cancels the dialog, so any cancel listener
 * set on it also fires.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

/**
 * "No" on the share confirmation only closes the dialog. The action mode has already been finished
 * by then.
 */
class ShareCancelListener implements DialogInterface.OnClickListener {

		ActionModeCallback actionModeCallback;
		ShareCancelListener(ActionModeCallback actionModeCallback){
			this.actionModeCallback = actionModeCallback;
		}
		public void onClick(DialogInterface dialog, int id) {

			dialog.cancel();

		}

	}
