/*
 * Static helpers with no state of their own.
 */
package com.norteren.mediapocket.app.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Reads string settings from the default preferences, and logs counter values.
 */
public class DebugLogger {

	private static final String logTag = "DebugLogger";

	public static String getPreference(String key, String defaultValue, Context context) {
		// Reads the app's default SharedPreferences; defaultValue comes back when the key is
		// absent.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void log(String key, int value, Context context) {
		// E.g. key "count" and value 3 log "count = 3" at verbose level.
		Log.v(logTag, String.format("%s = %d", key, value));
	}
}
