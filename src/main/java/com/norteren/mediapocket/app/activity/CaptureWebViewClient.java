/*
 * Tracks page loads in a CaptureActivity's WebView so the activity knows when to take its
 * screenshot. Each finished page bumps finishedLoadCount and posts capturePoll two seconds later,
 * and each started page bumps startedLoadCount. Redirects load in the same view, set redirected
 * and reset the finished count. Other callbacks only print.
 */
package com.norteren.mediapocket.app.activity;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class CaptureWebViewClient extends WebViewClient {
	final CaptureActivity activity;

	CaptureWebViewClient(CaptureActivity context) {
		activity = context;
    }
	        
	
	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg,
			Message continueMsg) {
		super.onTooManyRedirects(view, cancelMsg, continueMsg);
	}
	        
	@Override
	public void onPageFinished(WebView view, String url) {
		System.out.println("onPage Finished: " + url);
		// count the finished load and schedule the capture check
		activity.finishedLoadCount = activity.finishedLoadCount+1;
		// Each finished page queues another run, so several polls can be pending at once.
		activity.handler.postDelayed(activity.capturePoll, 2000);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		System.out.println("onPage Started: " + url);
		activity.startedLoadCount = activity.startedLoadCount + 1;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A redirect sets redirected and zeroes the count, so the poll waits for the new
		// page.
		activity.redirected = true;
		activity.finishedLoadCount = 0;
		System.out.println("onPage shouldOverrideUrlLoading: " + url);
		view.loadUrl(url);
		// Returning true tells the WebView the host handled the URL; the loadUrl call above is
		// what actually loads it.
		return true;
	}
	
	@Override
    public void onLoadResource(WebView view, String url) {
        System.out.println("onPage onLoadResource: " + url);
    }
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		System.out.println("onPage onReceivedError: " + description);
	}
}
