package com.norteren.mediapocket.app.adapter;

import android.content.Context;

import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.gesture.GestureTouchListener;

/**
 * The Class GestureListener.
 */
class GestureListener extends GestureTouchListener {
	/**
	 * Handles swipe, long press and tap on a grid icon for the owner's activity, which must be a
	 * TabNavigation. The position is fixed when getView creates the listener.
	 */
	final MediaGridAdapter owner;
	final private int position;
	/**
	 * @param owner the adapter whose activity receives the gestures
	 * @param context the context
	 * @param position the item position
	 */
	GestureListener(MediaGridAdapter owner, Context context, int position) {
		super(context);
		this.owner = owner;
		this.position = position;
	}

	/* (non-Javadoc)
	 * @see com.norteren.mediapocket.app.gesture.GestureTouchListener#onSwipeLeft()
	 */
	@Override
	public void onSwipeLeft() {
		((TabNavigation) owner.activity).swipeLeft();
	}

	/* (non-Javadoc)
	 * @see com.norteren.mediapocket.app.gesture.GestureTouchListener#onSwipeRight()
	 */
	@Override
	public void onSwipeRight() {
		((TabNavigation) owner.activity).swipeRight();
	}

	/* (non-Javadoc)
	 * @see com.norteren.mediapocket.app.gesture.GestureTouchListener#onLongPress()
	 */
	@Override
	public void onLongPress() {
		((TabNavigation)owner.activity).selectItem(position);
	}

	/**
	 * On single tap.
	 */
	@Override
	public void onSingleTap(){
		((TabNavigation)owner.activity).openItem(position);
	}
}
