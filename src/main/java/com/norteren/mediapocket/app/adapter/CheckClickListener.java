package com.norteren.mediapocket.app.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.norteren.mediapocket.app.activity.TabNavigation;

/**
 * Passes clicks on a grid item's check box to the hosting TabNavigation.
 */
class CheckClickListener implements View.OnClickListener {
	/**
	 * Position is the adapter position when the cell was bound. The owner's activity must be a
	 * TabNavigation.
	 */
	final MediaGridAdapter owner;
	final private int position;
	
	/**
	 * Instantiates a new check click listener.
	 *
	 * @param adapter the adapter
	 * @param position the position
	 */
	CheckClickListener(MediaGridAdapter adapter, int position) {
		this.owner = adapter;
		this.position = position;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// The box has already toggled when onClick runs, so this is the new state.
		boolean isChecked = ((CheckBox) v).isChecked();
		((TabNavigation) owner.activity).onItemCheckChanged(position, isChecked);

	}

}
