/*
 * Answers No in the delete confirmation by cancelling the dialog. The selection is not touched
 * here, because onActionItemClicked has already ended the action mode after showing the dialog.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {

		ActionModeCallback actionModeCallback;
		DeleteCancelListener(ActionModeCallback actionModeCallback){
			this.actionModeCallback = actionModeCallback;
		}
		public void onClick(DialogInterface dialog, int id) {
            
            dialog.cancel();
          
            
        }
    }
