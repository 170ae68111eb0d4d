/*
 * Loads a saved thumbnail image for one file on a background thread. On the main thread it stores
 * the image in its ThumbnailManager's cache and shows it on the target ImageView. The view is held
 * through a WeakReference, so a view that has already been collected is skipped. Arguments are
 * positional: file name first, then MD5.
 */
package com.norteren.mediapocket.app.tasks;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

class ThumbnailTask extends AsyncTask<String, Void, Drawable> {
	private final String logTag = this.getClass().getSimpleName();
	final ThumbnailManager manager;
	private String fileName;
	/**
	 * A weak reference lets the ImageView be collected while the load is still running.
	 */
	private final WeakReference viewRef;

	public ThumbnailTask(ThumbnailManager thumbnailManager, ImageView imageView) {
		super();
		this.manager = thumbnailManager;

		this.viewRef = new WeakReference(imageView);
	}

	@Override
	protected Drawable doInBackground(String... args) {
		return loadThumbnail(args);
	}

	protected Drawable loadThumbnail(String... args) {

		Drawable drawable = null;

		// At least two arguments are required. The name is kept in a field because applyThumbnail
		// later uses it as the cache key and to match the view's tag.
		String fileMd5 = args[1];
		fileName = args[0];

		if (PrefKeys.verboseLogging)
			Log.v(logTag, String.format(" FileName = %s, FileMD5 = %s ",
					fileName, fileMd5));

		String fileType = MediaFileUtils.getFileExtension(fileName);

		// The thumbnail path is <app directory>/<md5>_thumbnail.jpg, whatever the media file's own
		// extension is.
		File thumbFile = new File(MediaFileUtils.getAppDirectory().getPath()
				+ File.separator + fileMd5 + "_thumbnail.jpg");
		// Files of 53 bytes or fewer are ignored and null is returned, the same result as a failed
		// decode.
		if (thumbFile.exists() && thumbFile.length() > 53) {
			// The stream is closed also when decoding throws or runs out of memory.
			try (InputStream is = new FileInputStream(thumbFile)) {
				drawable = Drawable.createFromStream(is, "src");
				if (PrefKeys.verboseLogging)
					Log.v(logTag,
							String.format(
									"already there is thumbnail for FileName = %s, FileMD5 = %s ",
									fileName, fileMd5));
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				System.gc();
			}

		}

		return drawable;
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		applyThumbnail(drawable);
	}

	protected void applyThumbnail(Drawable drawable) {

		super.onPostExecute(drawable);

		// Lock on post execution until the thumbnail cached
		synchronized (this) {

			if (drawable != null) {

				try {

					// The image is cached even when the view has moved on to another file, so a
					// later getThumbnail for this name returns it without starting a new task.
					manager.thumbnailCache.put(fileName, drawable);

					if (viewRef != null) {
						ImageView imageViewReference = (ImageView) viewRef
								.get();

						if (imageViewReference != null) {
							Object bitmapFileName = imageViewReference
									.getTag();

							// == compares references. It holds when the tag is still the same
							// String object that getThumbnail read and passed to execute, so a
							// view re-tagged for another file keeps its current drawable.
							if (bitmapFileName == fileName) {

								if (PrefKeys.verboseLogging)
									Log.v(logTag,
											String.format(
													"setting thumbnail for FileName = %s",
													fileName));

								imageViewReference.setImageDrawable(drawable);
							}

						}
					}

				} catch (OutOfMemoryError e) {
					// If caching or display runs out of memory, the whole cache is emptied to
					// release its drawables.
					System.gc();
					manager.thumbnailCache.clear();
				}
			}
		}
	}

}
