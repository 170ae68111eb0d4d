/*
 * Caches a row's label and check box for reuse in CheckableListAdapter.
 */
package com.norteren.mediapocket.app.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The Class RowHolder.
 */
class RowHolder{
	protected TextView	label;
	protected CheckBox	checkBox;
}
