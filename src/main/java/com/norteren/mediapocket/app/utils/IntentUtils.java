/*
 * Logging and checks for intents, with no state of their own.
 */
package com.norteren.mediapocket.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class IntentUtils {

	private static final String logTag = "IntentUtils";

	/**
	 * Logs the intent's action, type, data and every extra.
	 */
	public static void dumpIntent(Intent intent) {
		// Logs at verbose level under the tag IntentUtils.
		Log.v(logTag, String.format("action = %s, type = %s, data = %s", intent.getAction(),
				intent.getType(), intent.getData()));
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				// Each extra is logged as its toString value.
				Log.v(logTag, String.format("extra %s = %s", key, extras.get(key)));
			}
		}
	}

	/**
	 * Whether some activity can handle the intent.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY keeps only activities that take CATEGORY_DEFAULT, the ones
		// startActivity can launch; an empty result means no handler.
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
