/*
 * Gesture handler for the full-size view of DisplayThumbnailsActivity: swipes recycle the current
 * bitmap and step position forward or back with wrap-around before calling showItem, and vertical
 * swipes do nothing. Unlike the basic navigator, swipes leave timeTextView untouched.
 */
package com.norteren.mediapocket.app.activity;

import android.content.Context;
import android.content.Intent;

import com.norteren.mediapocket.app.gesture.GestureTouchListener;
import com.norteren.mediapocket.app.model.MediaItem;

class ThumbnailNavigatorFull extends GestureTouchListener {
	final DisplayThumbnailsActivity activity;

	ThumbnailNavigatorFull(DisplayThumbnailsActivity activity,
			Context context) {
		super(context);
		this.activity = activity;
    }
	
	
	// Logic for single tap on screen
	@Override
	public void onSingleTap() {
		// Only when the view is under 10 pixels wide does a tap open or download the item; the
		// controls check below runs either way.
		if (activity.thumbnailView.getWidth() < 10)  {
			MediaItem mediaItem = activity.items.get(activity.position);
			activity.openOrDownload(mediaItem, Intent.ACTION_VIEW, activity.getApplicationContext());
		}
		if (!activity.items.get(activity.position).getCategory()
				.equals("link")) {
			activity.toggleControls();
		}
	}

	// Logic for Left swipe/flip
	@Override
	public void onSwipeLeft() {
		if(activity.bitmap!=null) {
			activity.bitmap.recycle();
			activity.bitmap = null;
		}
		
		activity.position = (activity.position + 1) % activity.items.size();
		activity.showItem(activity.thumbnailView, activity.timeTextView, activity.position, 0);
	}

	// Logic for swipe/flip right
	@Override
	public void onSwipeRight() {
		if(activity.bitmap!=null) {
			activity.bitmap.recycle();
			activity.bitmap = null;
		}
		
		// Same wrap as the basic navigator: from 1 of 4 the sum 0 + 4 = 4 equals size and becomes
		// 0.
		activity.position = (activity.position - 1) > 0 ? (activity.position - 1) : ((activity.position -1) + activity.items.size());
		if (activity.position == activity.items.size())
			activity.position = 0;
		activity.showItem(activity.thumbnailView, activity.timeTextView, activity.position , 1);
	}

	@Override
	public void onSwipeUp() {
	}
	
	@Override
	public void onSwipeDown() {
	}
}
