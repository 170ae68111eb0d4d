/*
 * Decodes one image file with the given options when run and shows the bitmap in the sync status
 * activity's thumbnail view, so it must run on the thread that owns that view.
 */
package com.norteren.mediapocket.app.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

class BitmapLoadRunnable implements Runnable {
	final SyncStatusActivity activity;
	final File file;
	final BitmapFactory.Options options; 
	
	
	BitmapLoadRunnable(SyncStatusActivity syncStatusActivity, File file, BitmapFactory.Options options){
		this.activity = syncStatusActivity;
		this.file = file;
		this.options = options;
	}
	
	@Override
	public void run() {
		// decodeFile returns null when the file can't be decoded, and the view then shows no
		// image.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		activity.getThumbnailView().setImageBitmap(bitmap);

	}
}
