/*
 * Chooses the drawable an ImageView shows for a media item, and starts background ThumbnailTask
 * loads when thumbnails are enabled. getThumbnail returns either a cached thumbnail or, right
 * away, a placeholder icon chosen by tab type, or the download icon when the local file is
 * missing. A task started here later puts its decoded image into thumbnailCache. It also sets the
 * image on the view if the view's tag still names the same file. Started tasks are kept in a list
 * so clear and cancelPendingTask can cancel them.
 */
package com.norteren.mediapocket.app.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ThumbnailManager {

	private final String logTag = this.getClass().getSimpleName();
	private Context context;
	private Activity activity;
	/**
	 * The icons are static, so they are shared by every instance, and each constructor reloads
	 * them. currentIcon holds the choice from the most recent call.
	 */
	private static Drawable currentIcon = null;
	private static Drawable audioIcon = null;
	private static Drawable videoIcon = null;
	private static Drawable photoIcon = null;
	private static Drawable downloadIcon = null;
	private Drawable linkIcon = null;
	private ArrayList tasks = new ArrayList();
	private ThumbnailTask currentTask = null;
	HashMap thumbnailCache = new HashMap();

	private final SharedPreferences preferences;

	public ThumbnailManager(Context context, Activity activity) {

		this.context = context;
		this.activity = activity;
		preferences = this.context.getSharedPreferences(
				this.context.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);

		audioIcon = context.getResources().getDrawable(R.drawable.audio_icon);
		videoIcon = context.getResources().getDrawable(R.drawable.video_icon);
		photoIcon = context.getResources().getDrawable(R.drawable.photo_icon);
		linkIcon = context.getResources().getDrawable(R.drawable.link_icon);
		downloadIcon = context.getResources().getDrawable(
				R.drawable.download_icon_grey_256);

	}

	public Activity getActivity() {
		return activity;
	}

	public Drawable getThumbnail(ImageView imageView, String fileMd5,
			String tabType) {

		// The view's tag must hold the file's display name. It is used to get the extension and as
		// the cache key, and ThumbnailTask checks it again before applying the image.
		String fileName = (String) imageView.getTag();
		Drawable drawable = null;

		// An unrecognised tabType leaves currentIcon as the previous call set it, because the
		// field is static.
		if (tabType.equals("photo")) {
			currentIcon = photoIcon;
		} else if (tabType.equals("video")) {
			currentIcon = videoIcon;
		} else if (tabType.equals("audio")) {
			currentIcon = audioIcon;
		} else if (tabType.equals("link")) {
			currentIcon = linkIcon;
		}

		File file = new File(AppUtils.buildFilePath(fileMd5,
				MediaFileUtils.getFileExtension(fileName)));

		if (PrefKeys.verboseLogging)
			Log.v(logTag, String.format("param filename = %s", fileName));

		// A missing local file overrides the tab icon, e.g. a video that has not been downloaded
		// shows the download icon.
		if (!file.exists()) {
			currentIcon = downloadIcon;
		}

		// The display_thumb preference defaults to false. While it is off, every call empties the
		// cache and returns the placeholder.
		if (preferences.getBoolean("display_thumb", false)) {

			if (thumbnailCache.containsKey(fileName)) {
				drawable = (Drawable) thumbnailCache.get(fileName);
			} else {

				// A task starts only when the file exists and the name is not cached. The
				// placeholder is returned now and the thumbnail arrives later, so repeat calls for
				// the same name start more tasks until one finishes and caches the image.
				if (file.exists()) {
					currentTask = new ThumbnailTask(this,
							imageView);

					tasks.add(currentTask);

					currentTask.execute(fileName, fileMd5);

				}

				drawable = currentIcon;
			}

		} else {
			thumbnailCache.clear();
			drawable = currentIcon;
		}

		return drawable;
	}

	/**
	 * Cancels every queued task.
	 */
	public void clear() {
		// cancelPendingTask cancels at most one task per call, so the loop repeats until it
		// returns false.
		while (cancelPendingTask())
			;
	}

	public boolean cancelPendingTask() {
		boolean cancelStatus = false;

		if (tasks != null) {

			// Finished tasks met along the way are removed through the iterator. The first
			// unfinished task is cancelled with interruption and removed, and break leaves the
			// loop at once, so removing it outside the iterator does not disturb the iteration.
			for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
				ThumbnailTask task = (ThumbnailTask) iterator.next();

				// A finished task is dropped and the next one tried.
				if (task.getStatus() == AsyncTask.Status.FINISHED) {
					iterator.remove();
					continue;
				}

				task.cancel(true);

				tasks.remove(task);

				cancelStatus = true;
				break;
			}
		}
		return cancelStatus;
	}

}
