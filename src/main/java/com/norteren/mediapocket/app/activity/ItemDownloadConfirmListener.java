/*
 * Button listener that passes the file name, MD5, action and category it stored to the activity's
 * action handler, then sets the tab status bar to mode 2.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class ItemDownloadConfirmListener implements DialogInterface.OnClickListener {
	final DisplayThumbnailsActivity activity;
	final String fileName;
	final String fileMd5;
	final String action;
	final String category;
	
	
	ItemDownloadConfirmListener(DisplayThumbnailsActivity context,
			String fileName,
			String fileMd5,
			String action,
			String category) {
		activity  = context;
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.action = action;
		this.category = category;
    }
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// action and category go in the third and fourth slots, with an empty string last.
		activity.actionHandler.handleFile(fileName, fileMd5,action, category,"");
		// Runs only after handleFile returns; an exception thrown there skips this mode change.
		activity.tabStatusBar.setMode(2);
	}
}
