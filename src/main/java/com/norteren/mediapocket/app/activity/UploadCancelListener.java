package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class UploadCancelListener implements DialogInterface.OnClickListener {

		
		UploadDialogActivity activity;
		UploadCancelListener(UploadDialogActivity activity){
			this.activity = activity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			// Flags the upload as cancelled first, then closes the dialog and the activity.
			activity.cancelFlag.setCancelled(true);
			dialog.cancel();
			activity.finish();
		}
	}
