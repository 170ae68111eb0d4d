package com.norteren.mediapocket.app.adapter;

import android.view.View;

import com.norteren.mediapocket.app.activity.TabNavigation;

/**
 * Opens a grid item in the hosting TabNavigation on a click.
 */
class ItemClickListener implements View.OnClickListener {
		/**
		 * Position is fixed at bind time. The owner's activity must be a TabNavigation.
		 */
		final MediaGridAdapter owner;
		final private int position;

		/**
		 * Instantiates a new item click listener.
		 *
		 * @param adapter the adapter
		 * @param position the position
		 */
		ItemClickListener(MediaGridAdapter adapter, int position) {
			this.owner = adapter;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			((TabNavigation) owner.activity).openItem(position);

		}
	}
