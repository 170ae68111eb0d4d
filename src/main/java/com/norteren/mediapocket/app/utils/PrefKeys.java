/*
 * Holds the Intent-extra key strings and one runtime flag. Extras are looked up by exact string,
 * so changing a value here changes the name under which both the writing and the reading code find
 * the extra. verboseLogging is a plain static rather than a constant, so it can be switched while
 * the app runs.
 */
package com.norteren.mediapocket.app.utils;

/**
 * Intent-extra keys passed between the screens that hand a file to TagActivity, and the flag
 * that turns on the verbose Log.v output.
 */
public class PrefKeys {

	/**
	 * Gates the verbose Log.v lines, some of which hash a whole file.
	 */
	public static boolean verboseLogging = false;

	public static final String fileUriKey = "fileUri";
	public static final String requestCodeKey = "requestCode";
	public static final String fileMd5Key = "fileMd5";
	public static final String fileSizeKey = "fileSize";
	public static final String originalFileNameKey = "originalFileName";
	public static final String originalFilePathKey = "originalFilePath";
	public static final String tagListKey = "tagList";
}
