/*
 * Resolves one Uri for each MediaItem on a background thread, then passes the items and the Uris
 * to IntentLauncher.shareMultiple on the main thread. A local file whose MD5 matches is used
 * directly through Uri.fromFile; otherwise AppUtils fetches a Uri. Each fetch advances the shared
 * ProgressTracker, whose total the constructor sets from totalCount. The distinct tags of all
 * items are collected into tags along the way.
 */
package com.norteren.mediapocket.app.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;
import com.norteren.mediapocket.app.launcher.IntentLauncher;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.state.ProgressTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class UriResolveTask extends AsyncTask<List<? extends MediaItem>, Void, ArrayList> {

	private final String logTag = this.getClass().getSimpleName();
	final ShareLauncher launcher;
	private String action;
	private List files;
	private ProgressTracker progressTracker = null;
	private ArrayList tags = new ArrayList();
	private int totalCount = 0;
	private int processedCount = 0;

	public UriResolveTask(ShareLauncher launcher, String action, int totalCount) {
		super();
		this.launcher = launcher;
		this.action = action;
		this.totalCount = totalCount;

		this.progressTracker = ProgressTracker.getInstance();
		this.progressTracker.reset();
		this.progressTracker.setTotal(this.totalCount);

	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected ArrayList doInBackground(List<? extends MediaItem>... params) {
		return resolveUris(params);
	}

	/**
	 * Only the first list in params is used. The result keeps item order, so its i-th Uri belongs
	 * to the i-th item in files.
	 */
	protected ArrayList resolveUris(List<? extends MediaItem>... params) {

		this.files = null;
		
		if(params != null){
			this.files = params[0];
		}else{
			this.files = new ArrayList<MediaItem>();
		}

		ArrayList uris = new ArrayList();

		for (Iterator iterator = params[0].iterator(); iterator.hasNext();) {

			MediaItem mediaItem = (MediaItem) iterator.next();
			String fileName = mediaItem.getDisplayName();
			String fileType = MediaFileUtils.getFileExtension(fileName);
			String fileMd5 = mediaItem.getMd5();
			File file = new File(AppUtils.buildFilePath(fileMd5, fileType));

			List<String> fileTag = mediaItem.getTags();

			for (Iterator iterator2 = fileTag.iterator(); iterator2.hasNext();) {
				String tag = (String) iterator2.next();
				// indexOf keeps the tags unique across all items, in the order they are first
				// seen.
				if (tags.indexOf(tag) < 0)
					tags.add(tag);

			}

			Uri uri = null;

			// A copy is used only if it exists and its recomputed hash equals the item's MD5;
			// otherwise the Uri is fetched again.
			if (file.exists()
					&& fileMd5.equals(MediaFileUtils
							.computeFileMd5(file.getAbsolutePath()))) {

				uri = Uri.fromFile(file);

			} else {

				if (MediaFileUtils.getImageExtensions().contains(fileType)) {
					uri = AppUtils.getFileUri(fileName, fileMd5, launcher.context);
				} else {
					uri = AppUtils
							.fetchFileUri(fileName, fileMd5, launcher.context);
				}
				
				// processedCount counts fetched files only, e.g. three items with one valid local
				// copy leave progress at 2 of 3.
				processedCount++;

				progressTracker.setCompleted(processedCount);

				// The percentage uses integer division: 2 of 3 gives 66.
				Log.v(logTag, String.format(
						"file count = %d from total count = %d progress = %d",
						this.processedCount, this.totalCount,
						(processedCount * 100 / totalCount)));

			}

			if (PrefKeys.verboseLogging)
				Log.v(logTag, String.format(" FileName = %s, FileMD5 = %s ",
						fileName, fileMd5));

			// One entry is added for every item, so positions stay aligned with files.
			uris.add(uri);
		}

		return uris;
	}

	@Override
	protected void onPostExecute(ArrayList result) {
		dispatchUris(result);
	}

	protected void dispatchUris(ArrayList result) {

		// Sharing happens only when an action was given, and the action value itself is not passed
		// on.
		if (action != null) {
			IntentLauncher.shareMultiple(this.launcher.context, files, result,
					this.launcher.activity);
		}

	}

}
