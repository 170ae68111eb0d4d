/*
 * Shares one item from DisplayThumbnailsActivity: the name, md5 and category fixed at construction
 * go to the activity's actionHandler.handleFile with Intent.ACTION_SEND.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;
import android.content.Intent;

class ShareItemListener implements DialogInterface.OnClickListener {
	final DisplayThumbnailsActivity activity;
	final String fileName;
	final String fileMd5;
	final String category;
	
	ShareItemListener(DisplayThumbnailsActivity context, 
			String fileName,
			String fileMd5,
			String category) {
		activity = context;
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.category = category;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// The title is the activity's searchTerm read at click time, not when the listener was
		// built.
		String title = activity.searchTerm;
		activity.actionHandler.handleFile(fileName, fileMd5, Intent.ACTION_SEND, category, title);
		// Status 2 is set once handleFile() returns.
		activity.tabStatusBar.setMode(2);
	}
}
