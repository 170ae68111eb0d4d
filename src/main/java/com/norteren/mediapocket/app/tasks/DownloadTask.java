/*
 * Runs on a background thread to get a Uri for one media file, then, on the main thread, passes
 * that file's details to the shared UploadController and starts its upload. FileActionHandler
 * creates it when the local copy is missing or its MD5 does not match, and passes five positional
 * strings to execute. UploadController, ProgressTracker and UploadProgress all come from
 * getInstance, so their state is shared with any other code that uses the same instances.
 */
package com.norteren.mediapocket.app.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.norteren.mediapocket.app.state.ProgressTracker;
import com.norteren.mediapocket.app.state.UploadController;
import com.norteren.mediapocket.app.state.UploadProgress;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.File;

class DownloadTask extends AsyncTask<String, Void, Uri> {

	private final String logTag = this.getClass().getSimpleName();
	final FileActionHandler handler;
	private String fileMd5;
	private String fileName;
	private String action;
	private String fileType;
	private String category;
	private String searchTerm;
	UploadController uploadController = null;
	ProgressTracker progressTracker = null;
	UploadProgress uploadProgress = null;

	public DownloadTask(FileActionHandler handler) {
		super();
		this.handler = handler;

		this.uploadController = UploadController
				.getInstance(this.handler.context);

		this.progressTracker = ProgressTracker.getInstance();

		this.uploadController.setFileMd5(this.fileMd5);

		this.uploadController.setActivity(this.handler.activity);

		// Progress is set up for a single file: after the reset the tracker reads 0 of 1, and
		// onDownloaded later sets it to 1 of 1.
		progressTracker.reset();

		progressTracker.setCompleted(0);

		progressTracker.setTotal(1);

		this.uploadProgress = UploadProgress.getInstance();

	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Uri doInBackground(String... params) {
		return download(params);
	}

	/**
	 * Positional params: 0 name, 1 MD5, 2 action, 3 category, 4 search term. Fewer than five throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected Uri download(String... params) {

		this.fileMd5 = params[1];
		this.fileName = params[0];
		this.action = params[2];
		this.category = params[3];
		this.searchTerm = params[4];
		this.fileType = MediaFileUtils.getFileExtension(this.fileName);

		Uri uri = null;

		// The extension taken from the display name picks the fetch call: image extensions use
		// getFileUri, and every other type uses fetchFileUri.
		if (MediaFileUtils.getImageExtensions().contains(fileType)) {
			uri = AppUtils.getFileUri(fileName, fileMd5, this.handler.context);

		} else {
			uri = AppUtils
					.fetchFileUri(fileName, fileMd5, this.handler.context);
		}

		if (PrefKeys.verboseLogging)
			Log.v(logTag, String.format(" FileName = %s, FileMD5 = %s ",
					this.fileName, this.fileMd5));

		return uri;
	}

	@Override
	protected void onPostExecute(Uri result) {
		onDownloaded(result);
	}

	/**
	 * Runs on the main thread. The result Uri is not read here; the upload is pointed at the local
	 * path built below.
	 */
	protected void onDownloaded(Uri result) {
		Log.v(logTag, "Taking action");

		// The local file is named by MD5 plus the name's extension, e.g. MD5 "ab12" with name
		// "song.mp3" gives <app directory>/ab12.mp3.
		String filePath = MediaFileUtils.getAppDirectory() + File.separator
				+ this.fileMd5 + "."
				+ MediaFileUtils.getFileExtension(this.fileName);

		// The five execute arguments are forwarded: category, MD5, action and the fifth argument as
		// search term.
		uploadController.setCategory(this.category);
		uploadController.setFileMd5(this.fileMd5);
		uploadController.setFilePath(filePath);
		uploadController.setAction(this.action);
		uploadController.setSearchTerm(this.searchTerm);
		// Every setter runs before startUpload, so the shared controller holds this file's values
		// rather than ones left by an earlier task.
		progressTracker.setCompleted(1);
		uploadController.startUpload();
		uploadProgress.setStatus(6);

	}

}
