/*
 * Maps an MD5 and extension to a local path in the app folder and pulls Dropbox files to those
 * paths. fetchFileUri is the one download path: getFileUri and downloadFile both go through it,
 * reporting on the shared UploadProgress singleton that observers read. The remaining helpers
 * format byte counts for display and read the locale's language.
 */
package com.norteren.mediapocket.app.utils;

import android.content.Context;
import android.net.Uri;
import android.text.format.Formatter;

import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.norteren.mediapocket.app.state.UploadProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local paths of the media files, their download from the Dropbox root, and small display
 * helpers.
 */
public class AppUtils {

	/**
	 * <app folder>/<md5>.<type>; type is an extension without the dot.
	 */
	public static String buildFilePath(String md5, String type) {
		// E.g. md5 "ab12" and type "jpg" give <app folder>/ab12.jpg.
		return MediaFileUtils.getAppDirectory() + File.separator + md5 + "." + type;
	}

	/**
	 * The local path of a record's file: fileName is the record's "/<md5>.<ext>".
	 */
	public static String buildFilePathByName(String fileName, String md5) {
		// The md5 argument, not the name's stem, names the local file; only the extension is taken
		// from fileName.
		return buildFilePath(md5, MediaFileUtils.getFileExtension(fileName));
	}

	/**
	 * Images download the same way as every other file.
	 */
	public static Uri getFileUri(String fileName, String md5, Context context) {
		return fetchFileUri(fileName, md5, context);
	}

	/**
	 * Downloads the Dropbox file fileName ("/<md5>.<ext>") to its local path and returns that
	 * path's file Uri, or null when the download fails. Blocks, so it runs off the UI thread.
	 * UploadProgress follows it: file name = md5, status 1 at the start, 2 with the percent while
	 * copying, 0 when done or failed.
	 */
	public static Uri fetchFileUri(String fileName, String md5, Context context) {
		UploadProgress progress = UploadProgress.getInstance();
		// Clears what the last transfer left behind, so observers never see the old file's size or
		// percent.
		progress.reset();
		progress.setFileName(md5);
		progress.setStatus(1);
		DbxFile dbxFile = null;
		try {
			DbxFileSystem fileSystem = DbxFileSystem.forAccount(DropboxSyncHelper.getAccountManager(context)
					.getLinkedAccount());
			dbxFile = fileSystem.open(new DbxPath(fileName));
			// The size is read before copying, so percentages can be worked out while the stream
			// runs.
			long size = fileSystem.getFileInfo(new DbxPath(fileName)).size;
			progress.setFileSize(size);
			progress.setStatus(2);
			File file = new File(buildFilePathByName(fileName, md5));
			InputStream in = dbxFile.getReadStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long copied = 0;
			int count, percent = 0;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				copied += count;
				// observers hear of whole-percent steps only
				if (size > 0 && copied * 100 / size != percent) {
					percent = (int) (copied * 100 / size);
					progress.setProgress(percent);
				}
			}
			out.close();
			in.close();
			return Uri.fromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure alike, so status 0 always ends the transfer and
			// observers stop waiting.
			if (dbxFile != null)
				dbxFile.close();
			progress.setStatus(0);
		}
	}

	/**
	 * Downloads the record's full file, replacing any local copy.
	 */
	public static void downloadFile(String displayName, String md5, Context context) {
		// The returned Uri is discarded; only the file written to the local path matters to this
		// caller.
		fetchFileUri(displayName, md5, context);
	}

	/**
	 * Deletes the record's <md5>_thumbnail.jpg.
	 */
	public static void clearThumbnail(String displayName, String md5, Context context) {
		// The file is named from md5 alone; a missing file is ignored.
		new File(MediaFileUtils.getAppDirectory(), md5 + "_thumbnail.jpg").delete();
	}

	public static String formatFileSize(long bytes, Context context) {
		// Uses the context's locale, e.g. 1536 bytes may be shown as "1.5 KB" or "1.50 KB".
		return Formatter.formatFileSize(context, bytes);
	}

	/**
	 * The language of the current locale, e.g. "ar" or "en".
	 */
	public static String getLanguageCode(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}
}
