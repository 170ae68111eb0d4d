/*
 * Binds MediaItem objects to grid cells showing a thumbnail, a caption built from the item's tags,
 * a hidden check box and a selection border. items holds what is shown, and allItems holds the
 * constructor's list; GridFilter swaps items for the items whose tag text matches, and resetItems
 * restores the full list. Every getView call attaches new listeners that carry that cell's
 * position. Thumbnails are requested from ThumbnailManager by MD5 and category.
 */
package com.norteren.mediapocket.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.common.classes.ThumbnailViewHolder;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.tasks.ThumbnailManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter over MediaItem objects. Cell touches are forwarded to the thumbnail manager's activity,
 * which must be a TabNavigation because every listener casts it to one.
 */
public class MediaGridAdapter extends BaseAdapter implements Filterable{
	/**
	 * The empty list is replaced by the constructor's argument.
	 */
	List items = new ArrayList();
	private LayoutInflater inflater;
	Context context;
	private GridFilter filter;
	ThumbnailManager thumbnailManager;
	private String appKey = "YOUR_APP_KEY";
	private String appSecret = "YOUR_APP_SECRET";
	private List allItems;
	Activity activity;
	
	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}
	
	/**
	 * Instantiates a new media grid adapter.
	 *
	 * @param context the context
	 * @param items the items
	 * @param thumbnailManager the thumbnail manager
	 */
	public MediaGridAdapter(Context context, List items, ThumbnailManager thumbnailManager) {
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.thumbnailManager = thumbnailManager;
		this.context = context;
		this.allItems = items;
		// The activity comes from the thumbnail manager, not from the context argument.
		this.activity = thumbnailManager.getActivity();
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
	 * @return the media item
	 */
	public MediaItem itemAt(int position) {
		return (MediaItem) items.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids come from hashCode, so two equal items share an id.
		return ((MediaItem) items.get(position)).hashCode();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ThumbnailViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_element, parent,
					false);
			holder = new ThumbnailViewHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.text);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.picture);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			holder.thumbnailView = (ImageView) convertView
					.findViewById(R.id.otherPic);
			// holder.position is set only when the cell is inflated; the listeners below use
			// getView's position instead, which stays correct on reused cells.
			holder.position = position;
			convertView.setTag(holder);
			convertView.setTag(R.id.checkBox, holder.checkBox);
		} else {
			holder = (ThumbnailViewHolder) convertView.getTag();
		}

		ImageView imageView = holder.iconView;
		ImageView thumbnailView = holder.thumbnailView;
		// New listeners are attached on every call so that a recycled cell reports its current
		// position, not the position it was first built for.
		imageView.setOnTouchListener(new GestureListener(this, context, position));
		TextView titleView = holder.titleView;
		CheckBox checkBox = holder.checkBox;
		checkBox.setOnClickListener(new CheckClickListener(this, position));
		imageView.setOnLongClickListener(new LongClickListener(this, position));
		imageView.setOnClickListener(new ItemClickListener(this,position));
		MediaItem item = itemAt(position);

		if (item.getDisplayName() != null) {

			holder.iconView.setTag(item.getDisplayName());
			Drawable docDrawable = thumbnailManager.getThumbnail(holder.iconView, item.getMd5(), item.getCategory());
			// When getThumbnail returns null, the view keeps whatever image it already had.
			if(docDrawable != null)
			holder.iconView.setImageDrawable(docDrawable);
			
		} else {
			// Items with no display name get the placeholder image instead of a thumbnail lookup.
			holder.iconView.setImageResource(R.drawable.empty_photo);
		}
		titleView.setText(item.getTags().toString());
		// The check box is always hidden; selection shows only as the green border, though the
		// box's checked state is still kept in step with the item.
		checkBox.setVisibility(View.INVISIBLE);
		checkBox.setChecked(item.isChecked());
		// Both branches set the border's visibility, because a recycled cell may still show an
		// earlier item's border.
		if (item.isChecked()) {
			thumbnailView.setVisibility(View.VISIBLE);
			thumbnailView.setImageResource(R.drawable.green_border);
		} else{
			thumbnailView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Reset items.
	 */
	public void resetItems() {
		// No notify is sent, so the caller must refresh the grid.
		items = allItems;
	}


	/* (non-Javadoc)
	 * @see android.widget.Filterable#getFilter()
	 */
	@Override
	public Filter getFilter() {
		// Created on first request and reused afterwards.
		if(filter == null)
			filter = new GridFilter(this);
		return filter;
	}
	
}
