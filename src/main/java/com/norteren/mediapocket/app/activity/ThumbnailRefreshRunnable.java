/*
 * Refreshes DisplayThumbnailsActivity from its downloadTracker while the activity is resumed and
 * the tracker status is not 1. Status 2 drives the status bar progress. Status 6 marks a finished
 * file; when that file is the item on screen, its thumbnail is reloaded, the status bar returns to
 * mode 1 with the download icon, and the tracker resets to 0.
 */
package com.norteren.mediapocket.app.activity;

import android.graphics.Bitmap;
import android.util.Log;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.thumbnail.ThumbnailItem;
import com.norteren.mediapocket.app.utils.BitmapUtils;

class ThumbnailRefreshRunnable implements Runnable {
	final DisplayThumbnailsActivity activity;

	ThumbnailRefreshRunnable(DisplayThumbnailsActivity context) {
		activity = context;
    }
	        
	//Updates the progress, status icon and thumbnail from the download state
	@Override
	public void run() {
		if(activity.resumed==true && 
				activity.downloadTracker.getStatus()!=1) {
			if(activity.downloadTracker.getStatus()==2) {
				// The cast truncates the progress, so 42.9 shows as 42.
				activity.tabStatusBar.setProgress((int)(activity.downloadTracker.getProgress()));
			} else if(activity.downloadTracker.getStatus()==6) {
				Log.v(activity.tag, String.format("update called file progress = %f", activity.downloadTracker.getProgress()));
				if(activity.downloadTracker.getFileName()!=null) {
					// The tracker's file name is compared with the current item's md5; for any
					// other file nothing changes and status stays 6, so a later run checks again.
					boolean checkThumbUpdate =
						activity.downloadTracker.getFileName().equals((activity.items.get(activity.position)).getMd5());
					if(checkThumbUpdate==true) {
						ThumbnailItem item = activity.loadThumbnail(activity.position);
						Bitmap thumbnail = item.getBitmap();
						activity.tabStatusBar.setMode(1);
						activity.tabStatusBar.setIcon(R.drawable.ic_download);
						activity.downloadTracker.setStatus(0);
						if(thumbnail!=null) {
							if(item.getIndex()!=0) {
								thumbnail = BitmapUtils.rotateBitmap(thumbnail, item.getIndex());
							}
							activity.timeTextView.setText(item.getLabel());
							activity.thumbnailView.setImageBitmap(thumbnail);
						} else if(activity.items.get(activity.position).getCategory().equals("audio")) {
							activity.thumbnailView.setImageDrawable(activity.audioIcon);
						} else if(activity.items.get(activity.position).getCategory().equals("video")) {
							activity.thumbnailView.setImageDrawable(activity.videoIcon);
						}
					}
				} else {
					activity.tabStatusBar.setMode(1);
				}
			}
		}
	}

}
