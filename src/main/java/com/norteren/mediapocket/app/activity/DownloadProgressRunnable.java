/*
 * Copies the download tracker's state onto TabNavigation's progress bar each time it runs. It
 * changes views and the list adapter, so Android requires it to run on the UI thread.
 */
package com.norteren.mediapocket.app.activity;

import android.util.Log;

class DownloadProgressRunnable implements Runnable{
	
		
		TabNavigation navigation;
		DownloadProgressRunnable(TabNavigation navigation){
			this.navigation = navigation;
		}
		@Override
		public void run() {
			
			// State 1 resets the bar to 0, state 2 shows live progress, and state 0 fills it to
			// 100 and refreshes the list. Any other state leaves the bar unchanged.
			if(navigation.downloadTracker.getStatus() == 1) {
				navigation.downloadProgressBar.setProgress(0);

			}
			else if(navigation.downloadTracker.getStatus() == 2) {
				// The cast keeps only the whole part, since the bar takes int values.
				navigation.downloadProgressBar.setProgress((int) navigation.downloadTracker.getProgress());
			}
			else if(navigation.downloadTracker.getStatus() == 0) {
				navigation.downloadProgressBar.setProgress(100);
				Log.v(navigation.tag,"here we are  ::: "+navigation.downloadTracker.getStatus()+"  progress = "+(int)navigation.downloadTracker.getProgress());
				
				// Redraws the adapter's rows so the list shows the finished download.
				navigation.adapter.notifyDataSetChanged();
			}

		}
		
	}
