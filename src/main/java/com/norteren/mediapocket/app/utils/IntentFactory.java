/*
 * Wraps a local file as a MediaItem and lets IntentLauncher build the share or view intent from
 * it.
 */
package com.norteren.mediapocket.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norteren.mediapocket.app.launcher.IntentLauncher;
import com.norteren.mediapocket.app.model.MediaItem;

import java.io.File;

public class IntentFactory {

	/**
	 * The intent that IntentLauncher builds for the local file <md5>.<ext> of this category.
	 */
	public static Intent createShareOrViewIntent(Context context, String action, File file, String category,
			String md5, Activity activity) {
		// The file name fills both name fields, and its extension comes from getFileExtension,
		// e.g. "ab12.jpg" gives "jpg".
		MediaItem item = new MediaItem(file.getName(), file.getName(),
				MediaFileUtils.getFileExtension(file.getName()), null, md5, category);
		// Null is passed as the fourth argument.
		return IntentLauncher.buildIntent(context, action, item, null, activity);
	}
}
