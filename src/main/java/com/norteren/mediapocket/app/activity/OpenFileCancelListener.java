/*
 * Keeps the TabNavigation it was built with; clicking cancels the dialog, so a cancel listener on
 * it also runs.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

/**
 * Dialog button listener that only cancels the dialog.
 */
class OpenFileCancelListener implements DialogInterface.OnClickListener{

		TabNavigation navigation;
		OpenFileCancelListener(TabNavigation navigation){
			this.navigation = navigation;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();

		}
	}
