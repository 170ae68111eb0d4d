/*
 * Flips the ask_before_upload preference in the package's _preferences file on each checked change
 * of the toggle.
 */
package com.norteren.mediapocket.app.activity;

import android.widget.CompoundButton;

class AskBeforeUploadToggleListener implements CompoundButton.OnCheckedChangeListener {

	UploadDialogActivity activity;
    AskBeforeUploadToggleListener(UploadDialogActivity activity){
    	this.activity = activity;
    }
	 public void onCheckedChanged(CompoundButton buttonView,
             boolean isChecked) {
		 // flip the stored preference
		 boolean state = activity.getSharedPreferences(
				 activity.getPackageName() + 
         "_preferences", 0).getBoolean("ask_before_upload", true);
		 // The stored value is negated rather than set from isChecked, so the toggle and the
		 // preference agree only while they start equal; an unset preference reads as true.
		 activity.getSharedPreferences(activity.getPackageName() 
                 + "_preferences", 0).edit().putBoolean("ask_before_upload", 
                 !state).commit(); 

 }
}
