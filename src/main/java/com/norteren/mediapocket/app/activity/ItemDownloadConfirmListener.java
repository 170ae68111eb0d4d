package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;

class ItemDownloadConfirmListener implements DialogInterface.OnClickListener {
	final DisplayThumbnailsActivity activity;
	final String filePath;
	final String fileName;
	final String mimeType;
	final String subject;
	
	
	ItemDownloadConfirmListener(DisplayThumbnailsActivity context,
			String filePath,
			String fileName,
			String mimeType,
			String subject) {
		activity  = context;
		this.filePath = filePath;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.subject = subject;
    }
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// mimeType and subject go in the third and fourth slots, with an empty string last.
		activity.actionHandler.handleFile(filePath, fileName,mimeType, subject,"");
		activity.tabStatusBar.setMode(2);
	}
}
