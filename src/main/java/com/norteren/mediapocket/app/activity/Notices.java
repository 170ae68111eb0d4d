/*
 * Shows a bundled raw text resource of third-party notices in a TextView, reading it in full when
 * the activity is created.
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

public class Notices extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String themeTag = DebugLogger.getPreference("Theme", "2131623948",
				getApplicationContext());

		Integer.parseInt(themeTag);
		// setTheme runs after super.onCreate here, but still before setContentView inflates the
		// views.
		setTheme(R.style.Theme_Sherlock_Light);

		setContentView(R.layout.activity_notices);
		TextView textView = (TextView) findViewById(R.id.notices);
		textView.setText(readNotices());
	}

	/**
	 * Reads the resource byte by byte until read returns -1 and decodes it with the platform
	 * default charset. On an IOException, the bytes read so far are returned.
	 */
	private String readNotices() {

		InputStream is = getResources().openRawResource(
				R.raw.third_party_notices);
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
