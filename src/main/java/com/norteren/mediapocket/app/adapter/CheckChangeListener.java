package com.norteren.mediapocket.app.adapter;

import android.widget.CompoundButton;

import com.norteren.mediapocket.app.model.Tag;

/**
 * Stores the check state of a row's check box in its Tag.
 */
class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

	final CheckableListAdapter owner;
	
	/**
	 * Instantiates a new check change listener.
	 *
	 * @param owner the owner
	 */
	CheckChangeListener(CheckableListAdapter owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the row position set in getView. It indexes owner.items, which may be the
		// filtered list.
		int position = (Integer) buttonView.getTag();
		((Tag) owner.items.get(position)).setEnabled(buttonView.isChecked());
	}
}
