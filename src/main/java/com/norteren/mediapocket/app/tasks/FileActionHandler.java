/*
 * Decides how to open a media item. Link items, and files whose local copy matches the expected
 * MD5, go straight to IntentLauncher with the stored MediaItem. Missing or mismatched files are
 * downloaded by a DownloadTask when the device is online; otherwise an error dialog is shown.
 * DownloadTask reads context and activity from this handler through its package-private fields.
 */
package com.norteren.mediapocket.app.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norteren.mediapocket.app.datastore.DatastoreQuery;
import com.norteren.mediapocket.app.launcher.IntentLauncher;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.DialogHelper;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.NetworkChecker;

import java.io.File;
import java.util.HashMap;

public class FileActionHandler {

	private final String logTag = this.getClass().getSimpleName();
	Context context;
	Activity activity;
	private HashMap cache = new HashMap();

	private final SharedPreferences preferences;

	public FileActionHandler(Context context, Activity activity) {

		this.context = context;
		this.activity = activity;
		preferences = this.context.getSharedPreferences(
				this.context.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);

	}

	public void handleFile(String fileName, String fileMD5, String action,
			String fileCategory, String searchTerm) {

		// The path is built from both name and MD5, and the MD5 of whatever is stored there is
		// recomputed, so a copy that exists but differs in content counts as absent.
		File file = new File(AppUtils.buildFilePathByName(fileName, fileMD5));
		String fileType = MediaFileUtils.getFileExtension(fileName);

		String md5 = MediaFileUtils.computeFileMd5(file.getPath());

		Log.v(logTag, String.format(
				"calculated md5 = %s, filetype = %s", md5, fileType));

		Log.v(logTag,
				String.format(
						"fileCategory = %s, fileMD5 = %s, fileName = %s, action = %s, calculated md5 = %s, path = %s ",
						fileCategory, fileMD5, fileName, action,
						MediaFileUtils.computeFileMd5(file.getPath()),
						file.getPath()));

		// Category "link" skips the file check entirely. fileCategory must not be null, or equals
		// throws NullPointerException.
		if (fileCategory.equals("link")) {
			MediaItem mediaItem = DatastoreQuery.findByMd5(fileMD5, context);
			IntentLauncher.launchWithSearch(context, action, mediaItem,
					searchTerm, this.activity);
		} else {
			// Both checks are needed: a partially written file exists, but its hash differs from
			// fileMD5, so it goes to the download branch.
			if (file.exists()
					&& fileMD5.equals(MediaFileUtils.computeFileMd5(file
							.getPath()))) {

				MediaItem mediaItem = DatastoreQuery.findByMd5(fileMD5,
						context);
				IntentLauncher.launchWithSearch(context, action, mediaItem,
						searchTerm, this.activity);

			} else {

				if (NetworkChecker.isConnected(this.context)) {
					// remove a stale or partial copy before downloading again
					file.delete();
					// DownloadTask reads these by position: name, MD5, action, category,
					// searchTerm.
					new DownloadTask(this).execute(fileName, fileMD5, action,
							fileCategory, searchTerm);
				} else {
					// When the device is offline and there is no valid local copy, nothing is
					// launched; only the connection error dialog appears.
					DialogHelper.showConnectionError(context, activity);
				}

			}
		}

	}

}
