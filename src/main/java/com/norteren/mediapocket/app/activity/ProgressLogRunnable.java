/*
 * Refreshes the download progress bar from navigation.syncTracker. It reads the completed count,
 * the total and the percent, logs all three, and sets the bar to the percent.
 */
package com.norteren.mediapocket.app.activity;

import android.util.Log;

class ProgressLogRunnable implements Runnable{

        TabNavigation navigation;
        ProgressLogRunnable(TabNavigation navigation){
        	this.navigation = navigation;
        }
		@Override
		public void run() {

			int fileCount = navigation.syncTracker.getCompleted();
			int totalCount = navigation.syncTracker.getTotal();
			int progress = navigation.syncTracker.getPercent();
			Log.v(navigation.tag,String.format("file count = %d from total count = %d progress = %d",
	                                             fileCount,totalCount,progress));
			navigation.downloadCounterBar.setProgress(progress);
		}
		
	}
