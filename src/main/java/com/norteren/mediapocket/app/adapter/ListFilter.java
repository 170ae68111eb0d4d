package com.norteren.mediapocket.app.adapter;

import android.widget.Filter;

import com.norteren.mediapocket.app.model.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the list rows by their tag values.
 */
class ListFilter extends Filter {
	final CheckableListAdapter owner;
	
	/**
	 * Instantiates a new list filter.
	 *
	 * @param owner the owner
	 */
	ListFilter(CheckableListAdapter owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
	 */
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();

		// constraint is the text to filter against.
		if (constraint != null && constraint.length() != 0) {
			List filteredItems = new ArrayList();
			// Searches the currently shown list. Matching is a case-insensitive substring test on
			// getValue: "cat" matches "Cats".
			for (Tag tag : (List<Tag>) owner.items) {
				if(tag.getValue().toUpperCase().contains(constraint.toString().toUpperCase()))
					filteredItems.add(tag);
			}
			results.values = filteredItems;
			results.count = filteredItems.size();
		} else {
			results.values = owner.items;
			results.count = owner.items.size();
		}

		return results;
	}

	/* (non-Javadoc)
	 * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
	 */
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {

		// When nothing matches, the list is invalidated and items stay unchanged.
		if (results.count == 0)
			owner.notifyDataSetInvalidated();
		else {
			owner.items = (List<Tag>) results.values;
			owner.notifyDataSetChanged();
		}

	}

}
