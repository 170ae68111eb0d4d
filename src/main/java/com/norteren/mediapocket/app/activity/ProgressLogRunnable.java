package com.norteren.mediapocket.app.activity;

import android.util.Log;

/**
 * Logs the sync tracker's file, total and progress counts, then mirrors the progress onto the
 * download counter bar.
 */
class ProgressLogRunnable implements Runnable{

        TabNavigation navigation;
        ProgressLogRunnable(TabNavigation navigation){
        	this.navigation = navigation;
        }
		@Override
		public void run() {

			int fileCount = navigation.syncTracker.getFileCount();
			int totalCount = navigation.syncTracker.getTotalCount();
			int progress = navigation.syncTracker.getProgress();
			Log.v(navigation.tag,String.format("file count = %d from total count = %d progress = %d",
	                                             fileCount,totalCount,progress));
			navigation.downloadCounterBar.setProgress(progress);
		}
		
	}
