/*
 * Loads the web page named by the starting intent into a WebView, renders it to a JPEG, lets the
 * user crop it and passes the result to TagActivity. The WebView client and the poll runnable both
 * receive this activity, and the load counters and redirect flag are package-private, so classes
 * of this package can read them. captureScreenshot sets photoFile and starts the crop, and
 * onActivityResult later reads that same photoFile. captureAllowed lets only the first capture of
 * an activity instance do any work.
 */
package com.norteren.mediapocket.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.BitmapUtils;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class CaptureActivity extends Activity {

	/**
	 * Set by captureScreenshot and read in onActivityResult; it stays null until the first
	 * capture.
	 */
	private File photoFile;
	String tag;
	WebView webView;
	private String url;
	private String subject;
	/**
	 * Cleared on the first capture and never set back, so later calls to captureScreenshot do
	 * nothing.
	 */
	private boolean captureAllowed = true;
	private Intent intent;
	private String targetUrl;
	int startedLoadCount = 0;
	int finishedLoadCount = 0;
	boolean redirected = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread.
	 */
	Handler handler = new Handler();
	Runnable capturePoll = new CapturePollRunnable(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		tag = getClass().getSimpleName();

		webView = new WebView(CaptureActivity.this);

		webView.clearCache(true);

		intent = getIntent();
		url = intent.getStringExtra("url");
		subject = intent.getStringExtra("subject");
		// The original url is kept for the TagActivity extras, and only targetUrl is loaded. A
		// missing "url" extra makes url null, and contains then throws a NullPointerException.
		targetUrl = url;
		// Every occurrence of the substring is replaced, not only the host. A URL that already
		// holds the mobile form is left unchanged.
		if (url.contains("twitter") && !url.contains("mobile.twitter")) {
			targetUrl = url.replace("twitter", "mobile.twitter");
		}
		// For URLs containing that host, JavaScript stays off, which is the WebView default.
		if (!targetUrl.contains("alyaum.com"))
			webView.getSettings().setJavaScriptEnabled(true);
		webView
				.getSettings()
				.setUserAgentString(
						"Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new CaptureWebViewClient(this));
		Log.v(tag, String.format("url == %s", url));

		setContentView(webView);
		// Loading starts only after the view is the content view; CaptureWebViewClient receives
		// the page events.
		webView.loadUrl(targetUrl);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful crop goes on. A cancelled crop or any other request code shows the
		// cancel toast, and the activity finishes either way.
		if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {

			// The crop wrote its output over photoFile, so the hash is taken again from the
			// cropped contents and the file is renamed to match; photoFile then names the renamed
			// file.
			String fileMd5 = MediaFileUtils.computeFileMd5(photoFile.getPath());
			String fileName = MediaFileUtils.getAppDirectory() + File.separator
					+ fileMd5 + ".jpg";
			if (photoFile.renameTo(new File(fileName)))
				photoFile = new File(fileName);

			Intent tagIntent = new Intent(CaptureActivity.this,
					TagActivity.class);

			// The Uri is parsed from a bare file path, so it carries no scheme.
			tagIntent.putExtra(PrefKeys.fileUriKey, Uri.parse(photoFile
					.getPath()));
			tagIntent.putExtra(PrefKeys.originalFileNameKey, "");
			tagIntent.putExtra(PrefKeys.originalFilePathKey, "");
			Log.v(tag, String.format("sent subject = %s", subject));
			tagIntent.putExtra("subject", subject);
			tagIntent.putExtra(PrefKeys.requestCodeKey, 9999);
			// The length is read after the rename, so it is the size of the cropped file.
			tagIntent.putExtra(PrefKeys.fileSizeKey, photoFile.length());
			tagIntent.putExtra(PrefKeys.fileMd5Key, fileMd5);
			tagIntent.putExtra("fileCategory", "link");
			tagIntent.putExtra("url", url);

			this.startActivity(tagIntent);
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.user_cancled_txt), Toast.LENGTH_SHORT)
					.show();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Removes a pending capture check so it cannot run after the activity is gone.
		handler.removeCallbacks(capturePoll);
		super.onDestroy();

	}

	/* renders the loaded page to a JPEG named by its MD5 and opens it for cropping */
	final void captureScreenshot() {

		if (captureAllowed) {
			captureAllowed = false;

			Log.v(tag, "here we are !!");

			DisplayMetrics metrics = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int height = metrics.heightPixels;
			int width = metrics.widthPixels;

			// Width and height come from the whole captured page, not the screen. ARGB_4444 uses
			// two bytes per pixel, so a 1080 by 5000 page needs about 10.8 MB before compression.
			Picture picture = webView.capturePicture();
			Bitmap b = Bitmap.createBitmap(picture.getWidth(),
					picture.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(b);

			picture.draw(c);

			// The JPEG is built in memory at quality 35 only to hash it. The hash names the file,
			// and BitmapUtils then writes the bitmap again at the same quality.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 35, os);
			ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
			String fileMd5 = MediaFileUtils.computeMd5(is);

			Log.v(tag, String.format("fileMd5 1 == %s", fileMd5));

			photoFile = null;
			String fileName = MediaFileUtils.getAppDirectory() + File.separator
					+ fileMd5 + ".jpg";
			photoFile = new File(fileName);

			BitmapUtils.saveJpegWithQuality(photoFile, b, 35);
			Log.v(tag, String.format("fileMd5  2== %s", fileMd5));
			// Crop reads and writes the same Uri, so the cropped image overwrites the file and its
			// MD5 name no longer matches the contents; onActivityResult renames it.
			new Crop(Uri.fromFile(photoFile)).output(Uri.fromFile(photoFile))
					.start(CaptureActivity.this);

		}

	}
}
