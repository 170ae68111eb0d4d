package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;
import android.content.Intent;

class ShareItemListener implements DialogInterface.OnClickListener {
	final DisplayThumbnailsActivity activity;
	final String filePath;
	final String fileName;
	final String mimeType;
	
	ShareItemListener(DisplayThumbnailsActivity context, 
			String filePath,
			String fileName,
			String mimeType) {
		activity = context;
		this.filePath = filePath;
		this.fileName = fileName;
		this.mimeType = mimeType;
    }
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		
		// The current search term becomes the share title.
		String title = activity.searchTerm;
		activity.actionHandler.handleFile(filePath, fileName, Intent.ACTION_SEND, mimeType, title);
		// Status 2 is set once handleFile() returns.
		activity.tabStatusBar.setMode(2);
	}
}
