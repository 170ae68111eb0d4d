package com.norteren.mediapocket.app.adapter;

import android.widget.Filter;

import com.norteren.mediapocket.app.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the grid items by their tags.
 */
class GridFilter extends Filter {
	final MediaGridAdapter owner;
	
	/**
	 * Instantiates a new grid filter.
	 *
	 * @param owner the owner
	 */
	GridFilter(MediaGridAdapter owner) {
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
			// Searches the currently shown list, so repeated filters narrow it further until
			// resetItems runs. Matching is a case-insensitive substring test: "beach" matches tags
			// printed as "[Beach, Sea]".
			for (MediaItem item : (List<MediaItem>) owner.items) {
				if (item.getTags().toString().toUpperCase()
						.contains(constraint.toString().toUpperCase()))
					filteredItems.add(item);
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

		// When nothing matches, the grid is invalidated and items stay as they were.
		if (results.count == 0)
			owner.notifyDataSetInvalidated();
		else {
			// cancel the current loading task
			owner.thumbnailManager.cancelPendingTask();
			owner.items = (List) results.values;
			owner.notifyDataSetChanged();
		}

	}
}
