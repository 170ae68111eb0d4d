package com.norteren.mediapocket.app.adapter;

import android.view.View;

import com.norteren.mediapocket.app.activity.TabNavigation;

/**
 * Selects a grid item in the hosting TabNavigation on a long click.
 */
class LongClickListener implements View.OnLongClickListener {
		final MediaGridAdapter owner;
		final private int position;

		/**
		 * Instantiates a new long click listener.
		 *
		 * @param ownerActivity the owner activity
		 * @param position the position
		 */
		LongClickListener(MediaGridAdapter ownerActivity, int position) {
			this.owner = ownerActivity;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View p1) {
			// Moves focus to the pressed view before the item is selected.
			p1.requestFocus();
			((TabNavigation) owner.activity).selectItem(position);
			// Returning true consumes the long click, so no ordinary click follows it.
			return true;
		}
	}
