/*
 * Keeps the add_from_camera flag in the app's default preferences file (package name plus
 * "_preferences") in step with a toggle button.
 */
package com.norteren.mediapocket.app.activity;

import android.content.Context;
import android.widget.CompoundButton;

class CameraToggleListener implements CompoundButton.OnCheckedChangeListener {
	final CameraDialogActivity activity;
	
	CameraToggleListener(CameraDialogActivity context) {
		activity = context;
    }
	
	@Override	
    public void onCheckedChanged(CompoundButton buttonView,
    		boolean isChecked) {
		
		// The stored value is read with true as the default when the key is absent, and its
		// negation is saved with commit(), so every check change flips the flag, whatever
		// isChecked says.
		boolean val = activity.getSharedPreferences(
				activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getBoolean("add_from_camera", true);
		activity.getSharedPreferences(
				activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.edit().putBoolean("add_from_camera", !val).commit();
	}
}
