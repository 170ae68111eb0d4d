/*
 * Turns gestures into navigation through DisplayThumbnailsActivity.items: a tap opens or downloads
 * the current item with ACTION_VIEW, and swipes step position with wrap-around and redraw via
 * showItem.
 */
package com.norteren.mediapocket.app.activity;

import android.content.Context;
import android.content.Intent;

import com.norteren.mediapocket.app.gesture.GestureTouchListener;
import com.norteren.mediapocket.app.model.MediaItem;

class ThumbnailNavigatorBasic extends GestureTouchListener {
	final DisplayThumbnailsActivity activity;

	ThumbnailNavigatorBasic(DisplayThumbnailsActivity activity,
			Context context) {
		super(context);
		this.activity = activity;
    }
	
	@Override
	public void onSingleTap() {
		MediaItem mediaItem = activity.items.get(activity.position);
		activity.openOrDownload(mediaItem, Intent.ACTION_VIEW, activity.getApplicationContext());
	}
	
	@Override
	public void onSwipeLeft() {
		// The old bitmap is recycled and cleared before moving, so its pixels are released before
		// the next item loads.
		if(activity.bitmap!=null) {
			activity.bitmap.recycle();
			activity.bitmap = null;
		}
		
		activity.timeTextView.setText("");
		// Needs at least one item; with an empty list the % throws ArithmeticException.
		activity.position = (activity.position + 1) % activity.items.size();
		activity.showItem(activity.thumbnailView, activity.timeTextView, activity.position, 0);
	}
	
	@Override
	public void onSwipeRight() {
		if(activity.bitmap!=null) {
			activity.bitmap.recycle();
			activity.bitmap = null;
		}
		
		activity.timeTextView.setText("");

		// Position 0 of 5 gives -1 + 5 = 4; position 1 gives 0 + 5 = 5, which the next check turns
		// into 0; position 3 gives 2.
		activity.position = (activity.position - 1) > 0 ? (activity.position - 1) : ((activity.position -1) + activity.items.size());
		if (activity.position == activity.items.size())
			activity.position = 0;
		activity.showItem(activity.thumbnailView, activity.timeTextView, activity.position , 1);
	}
}
