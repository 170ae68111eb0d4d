/*
 * Produces derived JPEG images, stores each under a name taken from the MD5 of its encoded bytes,
 * and returns that hash. addWatermark decodes one image file with EXIF rotation applied, copies it
 * onto an ARGB canvas and stamps a logo resource in the bottom-left corner. makeCollage splits a
 * list of bitmaps into two columns of roughly equal height, draws them with black borders on a
 * white canvas, and centres a translucent overlay on top. Both methods encode to memory, hash the
 * bytes, build the path through AppUtils and save with BitmapUtils, so identical output bytes map
 * to the same file.
 */
package com.norteren.mediapocket.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.comparator.BitmapHeightComparator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Watermark {
	private static String logTag = "WaterMark";

	public static String addWatermark(String path, Context context) {

		Bitmap b = BitmapUtils.decodeRotatedByExif(path);
		int w = b.getWidth();
		int h = b.getHeight();

		Log.v(logTag, String.format("w = %d, h = %d", w, h));

		// Drawing the decoded image onto a new ARGB_8888 bitmap gives a mutable copy of size w by
		// h that the logo can be painted onto.
		Bitmap tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(tempBitmap);
		Paint paint = new Paint();

		tempCanvas.drawBitmap(b, 0, 0, paint);

		// Any failure while loading or scaling the logo is only printed, so the image is still
		// saved without a watermark.
		try {

			Resources r = context.getResources();

			Options options = new Options();
			options.outWidth = w / 6;
			Bitmap t = BitmapFactory.decodeResource(r,
					R.drawable.mediapocket_wm0001, options);
			int wt = t.getWidth();
			int ht = t.getHeight();
			// The logo is scaled to one sixth of the image width and keeps its aspect ratio, using
			// integer arithmetic evaluated left to right: for w = 1200 and a 400x100 logo the
			// width is 200 and the height is 200 * 100 / 400 = 50.
			Bitmap scaled = Bitmap.createScaledBitmap(t, w / 6, w / 6 * ht / wt, true);
			t.recycle();
			// Setting the top edge to h minus the scaled height puts the logo flush with the
			// bottom-left corner, here at y = h - 50.
			tempCanvas.drawBitmap(scaled, 0, h - scaled.getHeight(), paint);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ByteArrayOutputStream baOutJPEG = new ByteArrayOutputStream();
		tempBitmap.compress(CompressFormat.JPEG, 100, baOutJPEG);

		// The name comes from hashing this in-memory quality-100 encoding, while the file itself
		// is written separately by saveJpegWithQuality at the same quality.
		String fileMd5 = MediaFileUtils
				.computeMd5(new ByteArrayInputStream(
						baOutJPEG.toByteArray()));
		Log.v(logTag, String.format("fileMd5 1 == %s", fileMd5));

		// The output keeps the extension of the source path.
		String watermarkFilePath = AppUtils.buildFilePath(fileMd5, MediaFileUtils.getFileExtension(path));
		File watermarkFile = new File(watermarkFilePath);
		
		BitmapUtils.saveJpegWithQuality(watermarkFile, tempBitmap, 100);
		return fileMd5;
	}
	
	/**
	 * height is the total against which the first column is filled to at most half, and width is
	 * the column width unless only one bitmap is given; an empty list throws at get(0).
	 */
	public static String makeCollage(List bitmapList, int height, int width, Context context) {
		
		Collections.sort(bitmapList, new BitmapHeightComparator());
		
		int collWidth = width;
		
		// A single bitmap gets half its own width per column, so the two-column canvas is exactly
		// as wide as that bitmap.
		if(bitmapList.size() == 1) {
			collWidth = ((Bitmap)bitmapList.get(0)).getWidth() / 2;
		}
		
		List<Bitmap> list1 = new ArrayList<Bitmap>();
		List<Bitmap> list2 = new ArrayList<Bitmap>();
		List<Bitmap> canMove = new ArrayList<Bitmap>();
		
		// the first bitmap of the sorted list always goes into the first column
		list1.add((Bitmap)bitmapList.get(0));
		int list1HeightSum = ((Bitmap)bitmapList.get(0)).getHeight();
		int list2HeightSum = 0;
		// Greedy fill of the first column up to height / 2: with height 1000 and heights in the
		// order 300, 250, 200, 150, the sum starts at 300, skips 250 (550 > 500), adds 200 to
		// reach exactly 500 and skips 150.
		if(list1HeightSum < height / 2) {
			for(Object o : bitmapList) {
				Bitmap b = (Bitmap) o;
				if(list1.contains(b))
					continue;
				if(b.getHeight() + list1HeightSum > height / 2) {
					// cannot add this one
					continue;
				}
				list1.add(b);
				list1HeightSum += b.getHeight();
			}
		}
		
		// Every bitmap not in the first column goes to the second, so in the example 250 and 150
		// give a second-column sum of 400.
		for(Object o: bitmapList) {
			Bitmap b = (Bitmap) o;
			if(list1.contains(b))
				continue;
			else {
				list2.add(b);
				list2HeightSum += b.getHeight();
			}
		}
		
		
		// Only bitmaps in the taller column that are no taller than the height gap are candidates
		// to move; in the example the gap is 100 and the first column holds none that short.
		int diff = Math.abs(list2HeightSum - list1HeightSum);
		
		List<Bitmap> correspondingList  = list1HeightSum > list2HeightSum ? list1 : list2;
		
		for(Object o: correspondingList) {
			Bitmap b = (Bitmap) o;
			if(b.getHeight() <= diff)
				canMove.add(b);
			else 
				continue;
		}
		
		Collections.sort(canMove, new BitmapHeightComparator());
		
		// A move happens only when at least two candidates exist; the first one after sorting
		// switches from the taller column to the shorter one, and both sums are updated to match.
		if(canMove.size() > 1) {
			if(list1HeightSum > list2HeightSum) {
				list1.remove(canMove.get(0));
				list2.add(canMove.get(0));
				list1HeightSum -= canMove.get(0).getHeight();
				list2HeightSum += canMove.get(0).getHeight();
			} else {
				list1.add(canMove.get(0));
				list2.remove(canMove.get(0));
				list1HeightSum += canMove.get(0).getHeight();
				list2HeightSum -= canMove.get(0).getHeight();
			}
		}
		
		// The canvas is as tall as the taller column, so the shorter column leaves white space at
		// its bottom.
		int collageHeight;
		
		if(list2HeightSum > list1HeightSum)
			collageHeight = list2HeightSum;
		else
			collageHeight = list1HeightSum;
		
		Bitmap tempBitmap = Bitmap.createBitmap(collWidth * 2, collageHeight, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(tempBitmap);
		tempCanvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		Paint bPaint = new Paint();
		
		bPaint.setStyle(Paint.Style.STROKE);
		bPaint.setColor(Color.BLACK);
		bPaint.setStrokeWidth(7);
		
		// The outer border and each tile border use a 7-pixel stroke centred on the rectangle
		// edge.
		tempCanvas.drawRect(0, 0, collWidth * 2, collageHeight, bPaint);
		
		// Each column is stacked from y = 0 downwards, advancing by each bitmap's height; the
		// first column starts at x = 0, so its border's right edge is simply the bitmap width.
		int colClmnX = 0;
		int colClmnY = 0;
		
		for(Bitmap b: list1) {
			tempCanvas.drawBitmap(b, colClmnX, colClmnY, paint);
			tempCanvas.drawRect(colClmnX, colClmnY, b.getWidth(), b.getHeight() + colClmnY, bPaint);
			colClmnY = colClmnY + b.getHeight();
		}
		
		// The second column starts at x = collWidth, and its borders add that offset to the right
		// edge.
		colClmnX = collWidth;
		colClmnY = 0;
		
		for(Bitmap b: list2) {
			tempCanvas.drawBitmap(b, colClmnX, colClmnY, paint);
			tempCanvas.drawRect(colClmnX, colClmnY, b.getWidth() + colClmnX, b.getHeight() + colClmnY, bPaint);
			colClmnY = colClmnY + b.getHeight();
		}
				
		try {
			// Setting the alpha only now leaves the tiles opaque and draws just the overlay at 100
			// of 255.
			paint.setAlpha(100);
			Resources r = context.getResources();
			
			Options options = new Options();
			options.outWidth = collWidth * 2 / 6;
			Bitmap t = BitmapFactory.decodeResource(r, R.drawable.abo_obida03_grey_transparent, options);
			int overlayHeight = t.getHeight();
			int overlayWidth = t.getWidth();
			
			Bitmap scaled = null;
			int rw = 0;
			int rh = 0;
			// The overlay spans the full width if the
			// scaled height fits, otherwise the full height. For example, an 800x1000 collage with
			// a 400x200 overlay gives 800x400, centred at y = 300.
			if (collageHeight >= (collWidth * 2 * overlayHeight) / overlayWidth) {
				rw = collWidth * 2;
				rh = collWidth * 2 * overlayHeight / overlayWidth;
				scaled = Bitmap.createScaledBitmap(t, collWidth * 2, collWidth * 2 * overlayHeight / overlayWidth, true);
			} else if (collWidth * 2 >= (collageHeight * overlayWidth) / overlayHeight) {
				rw = collageHeight * overlayWidth / overlayHeight;
				rh = collageHeight;
				scaled = Bitmap.createScaledBitmap(t, collageHeight * overlayWidth / overlayHeight, collageHeight, true);
			}

			t.recycle();
			// Subtracting half the scaled size from the canvas centre centres the overlay in both
			// directions.
			tempCanvas.drawBitmap(scaled, (collWidth * 2)/2 - rw/2, (collageHeight)/2 - rh/2, paint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ByteArrayOutputStream baOutJPEG = new ByteArrayOutputStream();
		// The collage is encoded and saved at quality 50 and is always named with a .jpg
		// extension.
		tempBitmap.compress(CompressFormat.JPEG, 50, baOutJPEG);
		
		String fileMd5 = MediaFileUtils
				.computeMd5(new ByteArrayInputStream(
						baOutJPEG.toByteArray()));
		Log.v(logTag, String.format("fileMd5 1 == %s", fileMd5));
		
		String filePath = AppUtils.buildFilePath(fileMd5, ".jpg");
		
		BitmapUtils.saveJpegWithQuality(new File(filePath), tempBitmap, 50);
		
		return fileMd5;
		
		
	}

}
