package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

/**
 * Dialog button listener that only cancels the dialog.
 */
class CancelDialogListener2 implements DialogInterface.OnClickListener{

		TabNavigation navigation;
		CancelDialogListener2(TabNavigation navigation){
			this.navigation = navigation;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();

		}
	}
