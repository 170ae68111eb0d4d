/*
 * Starts sharing a list of media items. When the device is online it runs a UriResolveTask, which
 * resolves a Uri for each item and then shares them; otherwise it shows the connection error
 * dialog.
 */
package com.norteren.mediapocket.app.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.DialogHelper;
import com.norteren.mediapocket.app.utils.NetworkChecker;

import java.util.HashMap;
import java.util.List;

public class ShareLauncher {

	private final String logTag = this.getClass().getSimpleName();
	Context context;
	Activity activity;
	private HashMap cache = new HashMap();

	private final SharedPreferences preferences;

	public ShareLauncher(Context context, Activity activity) {

		this.context = context;
		this.activity = activity;
		preferences = this.context.getSharedPreferences(
				this.context.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);

	}

	/**
	 * totalCount becomes the progress total in UriResolveTask and divides its percentage log, so a
	 * zero value throws ArithmeticException once any file has to be fetched.
	 */
	public void share(List<? extends MediaItem> files, String action,
			int totalCount) {
		if (NetworkChecker.isConnected(this.context)) {
			new UriResolveTask(this, action, totalCount).execute(files);
		} else {
			DialogHelper.showConnectionError(context, activity);
		}

	}

}
