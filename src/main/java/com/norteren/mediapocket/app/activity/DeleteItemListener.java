/*
 * Once confirmed, deletes the item on screen in DisplayThumbnailsActivity: its metadata, its
 * remote copy and its local file, then drops it from the list.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.AppUtils;

import java.io.File;

class DeleteItemListener implements DialogInterface.OnClickListener {
	final DisplayThumbnailsActivity activity;

	DeleteItemListener(DisplayThumbnailsActivity context) {
		activity = context;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		activity.cancelFlag.setCancelled(true);
		MediaItem mediaItem = activity.items.get(activity.position);
		activity.deleteFileMeta(mediaItem.getDisplayName(),mediaItem.getMd5(), mediaItem.getType());
		activity.deleteRemoteFile(mediaItem.getDisplayName());
		new File(AppUtils.buildFilePath(mediaItem.getMd5(), mediaItem.getType())).delete();
		
		activity.items.remove(activity.items.get(activity.position));
		
		if (activity.items.size() > 0) {
			// Steps back one place with wrap-around on the shrunk list: deleting index 0 of four
			// leaves three items and gives (0 - 1 + 3) % 3 = 2, the last one.
			activity.position = (activity.position - 1 + activity.items.size()) % activity.items.size();
			activity.showItem(activity.thumbnailView, activity.timeTextView,activity.position, 0);
		} else {
			// nothing left to show
			activity.finish();
		}
	}
}
