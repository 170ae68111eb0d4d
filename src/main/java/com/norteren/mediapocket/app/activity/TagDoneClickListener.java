/*
 * Handles TagActivity's done button. With no tag selected it shows an alert and stays open.
 * Otherwise it finishes, first setting result code 2 when the request code is 9998 or 9999.
 */
package com.norteren.mediapocket.app.activity;

import android.app.AlertDialog;
import android.view.View;

import com.norteren.mediapocket.app.R;

class TagDoneClickListener implements  View.OnClickListener{
		
	TagActivity activity;
	TagDoneClickListener(TagActivity activity){
		this.activity = activity;
	}
	
	@Override
		public void onClick(View v) {
			
			if(!activity.hasSelectedTag()){
				//throw a dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity.getString(R.string.tag_not_sel_alrt_txt));
				builder.setCancelable(false);
				builder.setNeutralButton(activity.getString(R.string.ok_txt), new DismissDialogListener(this));
				builder.setTitle(activity.getString(R.string.tag_not_sel_alert_title));
				builder.create().show();
						
			} else  if(activity.requestCode == 9998 ||
					activity.requestCode == 9999) {
				activity.setResult(2);
				activity.finish();
			} else {
				// Other request codes finish without a result, so the caller receives
				// RESULT_CANCELED unless a result was set elsewhere.
				activity.finish();
			}
			
		}
	}
