package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * On the dialog button, opens the stored file with ACTION_VIEW and passes along the current search
 * text.
 */
class OpenFileConfirmListener implements DialogInterface.OnClickListener {

		String fileName;
		String mimeType;
		String filePath;
		TabNavigation navigation;

		OpenFileConfirmListener(TabNavigation navigation,String fileName, String mimeType , String filePath){
			this.navigation= navigation;
			this.fileName = fileName;
			this.mimeType = mimeType;
			this.filePath = filePath;
		}
		public void onClick(DialogInterface dialog, int id) {


			navigation.shareHandler.handleFile(fileName,mimeType,Intent.ACTION_VIEW,filePath, navigation.searchEditText.getText().toString());


		}
	}
