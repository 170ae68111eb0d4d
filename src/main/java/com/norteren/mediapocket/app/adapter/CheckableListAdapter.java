/*
 * Binds Tag objects to rows that show a label and a check box, and supports text filtering through
 * ListFilter. items is the list currently shown, and allItems is the list passed at construction.
 * ListFilter replaces items with its matches, and resetItems restores the full list. Each row's
 * check box carries its position as a view tag, which CheckChangeListener reads to write the
 * checked state into the matching Tag.
 */
package com.norteren.mediapocket.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.model.Tag;

import java.util.List;

/**
 * The Class CheckableListAdapter.
 */
public class CheckableListAdapter extends ArrayAdapter implements Filterable {
	/**
	 * Package-visible because ListFilter and CheckChangeListener read it, and ListFilter reassigns
	 * it directly.
	 */
	List items;
	private final Activity activity;
	boolean checkedAll = false;
	boolean pendingChanges = false;
	private List allItems;
	private ListFilter filter;

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}

	/**
	 * Instantiates a new checkable list adapter.
	 *
	 * @param activity the activity
	 * @param list the list
	 */
	public CheckableListAdapter(Activity activity, List list) {
		super(activity, R.layout.row, list);
		this.activity = activity;
		this.items = list;
		// Both fields start as the same list object; filtering assigns a new list to items and
		// leaves allItems untouched.
		this.allItems = list;

	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Item at.
	 *
	 * @param position the position
	 * @return the tag
	 */
	public Tag itemAt(int position) {
		return (Tag) items.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids come from the Tag's hashCode rather than its position, so equal tags get equal ids.
		return ((Tag) items.get(position)).hashCode();
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;

		// A row is inflated, and its listener attached, only once; recycled rows reuse both
		// through the holder.
		if (convertView == null) {
			LayoutInflater inflator = activity.getLayoutInflater();
			view = inflator.inflate(R.layout.row, null);

			final RowHolder viewHolder = new RowHolder();
			viewHolder.label = (TextView) view.findViewById(R.id.label);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.check);
			viewHolder
					.checkBox.setOnCheckedChangeListener(new CheckChangeListener(this));
			view.setTag(viewHolder);
			view.setTag(R.id.label, viewHolder.label);
			view.setTag(R.id.check, viewHolder.checkBox);

		} else {
			view = convertView;

		}

		RowHolder holder = (RowHolder) view.getTag();
		// The position tag must be set before setChecked, because setChecked fires
		// CheckChangeListener, which reads the tag; otherwise a recycled row would write into the
		// Tag at its old position.
		holder.checkBox.setTag(position);
		holder.label.setText(((Tag) items.get(position)).getValue());
		// If this changes the box's state, the listener fires and writes back the same value it
		// was given.
		holder.checkBox.setChecked(((Tag) items.get(position)).isEnabled());

		return view;
	}

	/**
	 * Reset items.
	 */
	public void resetItems() {
		// Does not notify the list, so the caller must call notifyDataSetChanged to redraw.
		items = allItems;
	}

	/* (non-Javadoc)
	 * @see android.widget.Filterable#getFilter()
	 */
	@Override
	public Filter getFilter() {
		// The filter is created lazily and then reused for every call.
		if(filter == null)
			filter = new ListFilter(this);
		return filter;
	}

}
