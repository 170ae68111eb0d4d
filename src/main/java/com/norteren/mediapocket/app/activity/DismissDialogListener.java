/*
 * Closes the alert that TagDoneClickListener raises when no tag is selected, leaving TagActivity
 * open.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

			TagDoneClickListener listener;
	    DismissDialogListener(TagDoneClickListener listener){
	    	this.listener = listener;
	    }
	    
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();
			
		}
		
	}
