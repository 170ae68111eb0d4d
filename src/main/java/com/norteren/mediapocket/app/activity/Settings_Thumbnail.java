/*
 * Shows the thumbnail preferences defined in an XML resource, using the light theme.
 */
package com.norteren.mediapocket.app.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.DebugLogger;

public class Settings_Thumbnail extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		String themeTag = DebugLogger.getPreference("Theme", "2131623948",
				getApplicationContext());

		Integer.parseInt(themeTag);
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		// Builds the preference screen from the XML. Values the user changes are saved to the
		// default shared preferences.
		addPreferencesFromResource(R.xml.settings_thumbnail);

	}
}
