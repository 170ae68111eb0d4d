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
		 * @param adapter the adapter
		 * @param position the position
		 */
		LongClickListener(MediaGridAdapter adapter, int position) {
			this.owner = adapter;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View view) {
			// Moves focus to the pressed view before the item is selected.
			view.requestFocus();
			((TabNavigation) owner.activity).selectItem(position);
			// Returning true consumes the long click, so no ordinary click follows it.
			return true;
		}
	}
