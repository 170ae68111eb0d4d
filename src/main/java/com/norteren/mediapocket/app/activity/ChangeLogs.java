/*
 * Shows a bundled raw text resource of change logs in a TextView, reading it in full when the
 * activity is created.
 */
package com.norteren.mediapocket.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.DebugLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Description: Manage and Display Changelogs in Activity.
 *
 */

public class ChangeLogs extends SherlockActivity{

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		String themeTag = DebugLogger.getPreference("Theme", "2131623948",
				getApplicationContext());

		Integer.parseInt(themeTag);
		// The theme is set before super.onCreate and setContentView, so the inflated views use it.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changelogs);
		TextView textView = (TextView) findViewById(R.id.changelogs);
		textView.setText(readChangelogs());
	}
	/**
	 * Copies the resource byte by byte until read returns -1 and decodes the bytes with the
	 * platform default charset. On an IOException it prints the trace and returns whatever was
	 * read before the failure.
	 */
	private String readChangelogs() {

		InputStream is = getResources().openRawResource(R.raw.changelogs);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i;
		try {
			i = is.read();
			while (i != -1) {
				baos.write(i);
				i = is.read();
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return baos.toString();
	}
}
