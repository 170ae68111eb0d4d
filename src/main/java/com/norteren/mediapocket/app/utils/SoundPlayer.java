/*
 * Starts the ringtone that RingtoneManager finds for a Uri and returns at once. Nothing keeps the
 * Ringtone, so code here cannot stop the sound later.
 */
package com.norteren.mediapocket.app.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SoundPlayer {

	/**
	 * Starts playing the ringtone at uri; a uri that names no playable sound plays nothing.
	 */
	public static void playAlarmSound(Context context, Uri uri) {
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		if (ringtone != null)
			ringtone.play();
	}
}
