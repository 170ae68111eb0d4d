/*
 * Answers Yes in the download confirmation by passing the selection and its missing-file count to
 * contextActionHandler.share with a null action, whereas ShareConfirmListener passes
 * ACTION_SEND_MULTIPLE.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class DownloadConfirmListener implements DialogInterface.OnClickListener {

		ActionModeCallback callback;
		int notDownloadedCount;
		DownloadConfirmListener(ActionModeCallback callback, int notDownloadedCount){
			this.callback = callback;
			this.notDownloadedCount = notDownloadedCount;
		}
		public void onClick(DialogInterface dialog, int id) {

			callback.navigation.contextActionHandler.share(callback.items, null, notDownloadedCount);

		}
	}
