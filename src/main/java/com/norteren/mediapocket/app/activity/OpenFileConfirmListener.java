/*
 * Fields are fixed at construction; the click sends them, with ACTION_VIEW, to the navigation's
 * share handler.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * On the dialog button, opens the stored file with ACTION_VIEW and passes along the current search
 * text.
 */
class OpenFileConfirmListener implements DialogInterface.OnClickListener {

		String fileName;
		String fileMd5;
		String fileCategory;
		TabNavigation navigation;

		OpenFileConfirmListener(TabNavigation navigation,String fileName, String fileMd5 , String fileCategory){
			this.navigation= navigation;
			this.fileName = fileName;
			this.fileMd5 = fileMd5;
			this.fileCategory = fileCategory;
		}
		public void onClick(DialogInterface dialog, int id) {


			// The search text is read at click time, not at construction, so edits made while the
			// dialog was open are included.
			navigation.shareHandler.handleFile(fileName,fileMd5,Intent.ACTION_VIEW,fileCategory, navigation.searchEditText.getText().toString());


		}
	}
