package com.norteren.mediapocket.app.activity;

import android.util.Log;

class CapturePollRunnable implements Runnable {
	final CaptureActivity activity;

	CapturePollRunnable(CaptureActivity context) {
		activity = context;
    }
	@Override
	public void run() {
		Log.v(activity.tag, String.format("runnable :: run is called"));
		// After a redirect, or before any page finished, re-check in one second; otherwise
		// capture.
		if(activity.redirected==true || activity.finishedLoadCount==0) {
			activity.redirected = false;
			activity.handler.postDelayed(this, 1000);
		} else {
			activity.captureScreenshot();
		}
	}

}
