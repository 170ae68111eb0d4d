/*
 * Decodes images from disk, turns them upright by their EXIF orientation and writes bitmaps back
 * as JPEG or PNG. decodeWithMetadata is the core both decodeRotatedByExif and createThumbnailFile
 * use. createThumbnailFile first reads only the image bounds to choose a sample size, then
 * decodes, falls back to a video frame, center-crops and saves.
 */
package com.norteren.mediapocket.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.norteren.mediapocket.app.thumbnail.ThumbnailItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoding images upright by their EXIF orientation, saving bitmaps, and the <md5>_thumbnail.jpg
 * files.
 */
public class BitmapUtils {

	/**
	 * Decodes the image turned upright by its EXIF orientation; null when it can't be decoded.
	 */
	public static Bitmap decodeRotatedByExif(String path) {
		try {
			// Sample size 1 decodes at full resolution.
			return decodeWithMetadata(path, 1).getBitmap();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes the image at 1/sampleSize of its size and turns it upright. The item's index is the
	 * rotation applied in degrees and its label the EXIF capture time (null when absent).
	 */
	public static ThumbnailItem decodeWithMetadata(String path, int sampleSize) throws IOException {
		ExifInterface exif = new ExifInterface(path);
		int rotation = 0;
		// Any other orientation, mirrored ones included, keeps rotation 0, so the image is left as
		// stored.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			break;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder rounds this down to a power of two; 4 gives a quarter of the width and
		// height.
		options.inSampleSize = sampleSize;
		Bitmap bitmap = rotateBitmap(BitmapFactory.decodeFile(path, options), rotation);
		return new ThumbnailItem(bitmap, rotation, exif.getAttribute(ExifInterface.TAG_DATETIME));
	}

	/**
	 * Returns the bitmap turned clockwise by degrees; 0 returns it unchanged.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (degrees == 0 || bitmap == null)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// A new bitmap is built; filter true smooths the turned pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static void saveJpegWithQuality(File file, Bitmap bitmap, int quality) {
		save(file, bitmap, Bitmap.CompressFormat.JPEG, quality);
	}

	public static void saveBitmap(File file, Bitmap bitmap) {
		// PNG is lossless, so the quality value has no effect.
		save(file, bitmap, Bitmap.CompressFormat.PNG, 100);
	}

	private static void save(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		try {
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(format, quality, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file path that MediaStore keeps for a content Uri.
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		// Reads the first row only; the projection holds just the DATA column, hence index 0.
		cursor.moveToFirst();
		String path = cursor.getString(0);
		cursor.close();
		return path;
	}

	/**
	 * Writes <app folder>/<md5>_thumbnail.jpg, width x height cut from the middle of the local
	 * file named by fileName ("/<md5>.<ext>"): the upright image, or a video's first frame. Files
	 * that give no picture (audio) get none.
	 */
	public static void createThumbnailFile(String md5, String fileName, int width, int height) {
		String path = AppUtils.buildFilePathByName(fileName, md5);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Reads only width and height, without allocating pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int sampleSize = 1;
		// Doubles while the halved image would still cover the target. E.g. 4000x3000 for 200x200:
		// 2, 4 and 8 pass; at 16, 3000/32 is 93 and 4000/32 is 125, both too small, so 8 stays,
		// decoding 500x375. Bounds that can't be read give 0 or less, so sampleSize stays 1.
		while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height)
			sampleSize *= 2;
		Bitmap picture = null;
		try {
			// A file ExifInterface can't read lands in the catch and leaves picture null for the
			// video fallback.
			picture = decodeWithMetadata(path, sampleSize).getBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (picture == null)
			picture = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
		if (picture == null)
			return;
		saveJpegWithQuality(new File(MediaFileUtils.getAppDirectory(), md5 + "_thumbnail.jpg"),
				ThumbnailUtils.extractThumbnail(picture, width, height), 90);
	}
}
