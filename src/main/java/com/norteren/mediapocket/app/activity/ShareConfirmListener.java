/*
 * Answers Yes in the share confirmation by handing the selection, ACTION_SEND_MULTIPLE and the
 * missing-file count fixed when the dialog was built to contextActionHandler.share.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;
import android.content.Intent;

class ShareConfirmListener implements DialogInterface.OnClickListener {

		ActionModeCallback callback;
		int notDownloadedCount;
		ShareConfirmListener(ActionModeCallback callback, int notDownloadedCount){
			this.callback = callback;
			this.notDownloadedCount = notDownloadedCount;
		}
		public void onClick(DialogInterface dialog, int id) {

			callback.navigation.contextActionHandler.share(callback.items,Intent.ACTION_SEND_MULTIPLE, notDownloadedCount);

		}
	}
