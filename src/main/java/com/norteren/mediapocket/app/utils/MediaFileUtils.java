/*
 * Names every local file after its content's MD5, so getAppDirectory is the one place all paths
 * start from. computeFileMd5 opens and closes the file and leaves the hashing to computeMd5.
 * getFileExtension splits names like "/ab12.jpg". createOutputUri gives a fresh camera target in
 * the same folder.
 */
package com.norteren.mediapocket.app.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;

/**
 * The app folder, where every media file is kept as <md5>.<ext> next to its
 * <md5>_thumbnail.jpg, and the MD5 and extension helpers that name those files.
 */
public class MediaFileUtils {

	/**
	 * A fixed-size list: add and remove throw.
	 */
	private static final Collection<String> imageExtensions = Arrays.asList("jpg", "jpeg", "png",
			"gif", "bmp", "webp");

	/**
	 * The folder on external storage; it is created when missing, so callers can write into it at
	 * once.
	 */
	public static File getAppDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory(), "MediaPocket");
		// The result is ignored; a folder that can't be made shows up later when reading or
		// writing fails.
		dir.mkdirs();
		return dir;
	}

	/**
	 * Hex MD5 of the file's content, or null when it can't be read (a missing file included).
	 */
	public static String computeFileMd5(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				return computeMd5(in);
			} finally {
				// Closed here because computeMd5 leaves the stream open.
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Hex MD5 (32 lower-case digits) of everything left in the stream, or null on a read error. The
	 * stream is left open.
	 */
	public static String computeMd5(InputStream in) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int count;
			// Reads until the stream ends; the digest takes only the bytes actually read.
			while ((count = in.read(buffer)) > 0) {
				digest.update(buffer, 0, count);
			}
			// BigInteger(1, ...) treats the digest as positive, and %032x pads with leading zeros,
			// so a digest starting with 0x00 still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The text after the last dot, without the dot: "/ab12.jpg" gives "jpg". A name without a dot
	 * gives "".
	 */
	public static String getFileExtension(String nameOrPath) {
		int dot = nameOrPath.lastIndexOf('.');
		// The dot must come after the last slash: "a.tar.gz" gives "gz", but "/dir.v2/file" has
		// its dot at 4 and slash at 7, so it gives "".
		return dot > nameOrPath.lastIndexOf('/') ? nameOrPath.substring(dot + 1) : "";
	}

	/**
	 * Lower-case extensions, as getFileExtension returns them for the usual image names.
	 */
	public static Collection<String> getImageExtensions() {
		return imageExtensions;
	}

	/**
	 * A new file Uri in the app folder for the camera to write, e.g. IMG_1700000000000.jpg, or null
	 * when the folder is not available.
	 */
	public static Uri createOutputUri(String prefix, String extension) {
		File dir = getAppDirectory();
		// Fails when external storage is unavailable and the folder couldn't be made.
		if (!dir.isDirectory())
			return null;
		// Millisecond timestamps name the file, so two calls within the same millisecond get the
		// same Uri.
		return Uri.fromFile(new File(dir, prefix + "_" + System.currentTimeMillis() + "." + extension));
	}
}
