package com.norteren.mediapocket.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.BitmapUtils;
import com.norteren.mediapocket.app.utils.IntentUtils;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Entry point for content shared from other apps. It sends each supported share type to a handler,
 * then finishes at once, so it never stays on screen itself.
 */
public class ShareHandleActivity extends Activity {
	private static final String LOG_TAG = ShareHandleActivity.class
			.getSimpleName();
	SharedPreferences preferences = null;
	boolean createThumb = true;

	private String subject, title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the app's default preference file, which is named after the package with a
		// "_preferences" suffix.
		preferences = this.getApplicationContext().getSharedPreferences(
				this.getApplicationContext().getPackageName() + "_preferences",
				MODE_PRIVATE);
		createThumb = preferences.getBoolean("create_thumb", true);

		// Get intent, action and MIME type
		Intent intent = getIntent();
		IntentUtils.dumpIntent(intent);
		String action = intent.getAction();
		String type = intent.getType();

		// Shares with no MIME type are ignored, as are types with no branch below; in both cases
		// the activity just finishes.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				
				handleText(intent); // Handle text being sent
				Log.i(LOG_TAG, type);
				
			} else if (type.startsWith("image/")) {
				
				handlePhoto(intent); // Handle single image being sent
				Log.i(LOG_TAG, type);
				
			} else if (type.startsWith("audio/")) {
				
				handleAudio(intent); // Handle single audio being sent
				Log.i(LOG_TAG, type);
				
			}  else if (type.startsWith("video/")) {
				
				handleVideo(intent); // Handle single video being sent
				Log.i(LOG_TAG, type);
				
			} else if (type.startsWith("text/plain")) {
				
				handleText(intent); // Handle single text being sent
				Log.i(LOG_TAG, type);
				
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleMultipleImages(intent); // Handle multiple images being sent
				Log.i(LOG_TAG, type);
			}
		}

		// Handlers only start the next activity, and this activity finishes whether or not a
		// handler ran.
		this.finish();
	}

	private void handleAudio(Intent intent) {
		//will copy and open the tag screen.
		copyAndTag(intent, "audio");
	}

	private void handleVideo(Intent intent) {
		//will copy and open the tag screen.
		copyAndTag(intent, "video");
	}

	/**
	 * Copies the shared stream into the app directory under its MD5 name, then opens TagActivity
	 * for the copy. category is passed on as the "fileCategory" extra.
	 */
	private void copyAndTag(Intent intent, String category) {
		
		Bundle extras = intent.getExtras();
		Uri sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		
		Log.i(LOG_TAG, "URI path:" + sharedUri);
		
		// Media-store URIs for images, videos and audio carry no real file path, so they are turned
		// into file URIs first. The path is needed for the data-directory check and for hashing the
		// source.
		if (sharedUri != null && (
			sharedUri.getPath().startsWith("/external/images/media/")|
			sharedUri.getPath().startsWith("/external/video/media/")|
			sharedUri.getPath().startsWith("/external/audio/media/")
				))
	
		{
			sharedUri = Uri.fromFile(new File(BitmapUtils.getFilePathFromUri(getApplicationContext(),sharedUri)));
		}

		if (sharedUri != null) {
			try {
				// Refuses files already inside this app's data directory, so a share cannot make
				// the app copy its own private files out.
				if (isInAppDataDir(sharedUri.getPath())) {
					Log.w(LOG_TAG, "Ignoring shared file inside application data directory");
					return;
				}
				File originalFile = new File(sharedUri.getPath());
				// The copy is named by content MD5 plus the original extension, e.g. a file
				// hashing to "ab12..." with extension "mp4" becomes "ab12....mp4". Sharing the
				// same content twice targets the same file, and the new copy overwrites it.
				String filePath = MediaFileUtils.getAppDirectory() + File.separator
						+ MediaFileUtils.computeFileMd5(sharedUri.getPath()) + "."
						+ MediaFileUtils.getFileExtension(sharedUri.getPath());
						

				Log.i(LOG_TAG,String.format("file MD5 = %s original file = %s",MediaFileUtils.computeFileMd5(sharedUri.getPath()),sharedUri.getPath()));
						
				InputStream in = getContentResolver().openInputStream(
						sharedUri);

				File newFile = new File(filePath);
				newFile.setWritable(true, false);

				// Open the empty file as a FileOutputStream
				FileOutputStream out = new FileOutputStream(newFile);

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream; the loop also stops on a zero-byte read. Both
				// streams are closed whether or not the copy finishes.
				try {
					while ((len = in.read(buf)) > 0) {

						out.write(buf, 0, len);

					}
				} finally {
					out.close();
					in.close();
				}
				// now open tag activity for this file
				Intent tagIntent = new Intent(this, TagActivity.class);
				tagIntent.putExtra(PrefKeys.fileUriKey,
						Uri.parse(newFile.getPath()));
				tagIntent.putExtra(PrefKeys.originalFileNameKey,
						originalFile.getName());
				tagIntent.putExtra(PrefKeys.originalFilePathKey,
						originalFile.getAbsolutePath());
				// 9999 is sent as the request-code extra on every route from this class into
				// TagActivity.
				tagIntent.putExtra(PrefKeys.requestCodeKey, 9999);
				tagIntent.putExtra(PrefKeys.fileSizeKey, originalFile.length());
				tagIntent.putExtra(PrefKeys.fileMd5Key,
						MediaFileUtils.computeFileMd5(originalFile
								.getAbsolutePath()));
				tagIntent.putExtra("fileCategory", category);
				Log.i(LOG_TAG,"fileCategory:"+ category);
				Log.i(LOG_TAG,"Copied file path:"+ newFile.getPath());
				this.startActivity(tagIntent);

			} catch (Exception error) {
				error.printStackTrace();
				Toast.makeText(getApplicationContext(), getString(R.string.file_copy_failed_txt),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks cannot place a file inside the data
	 * directory while its raw path looks outside. Matching on dataDir plus a separator keeps a
	 * sibling such as "/data/x.app2" from matching "/data/x.app".
	 */
	private boolean isInAppDataDir(String path) throws IOException {
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(dataDir)
				|| target.startsWith(dataDir + File.separator);
	}

	private void handleMultipleImages(Intent intent) {
		// each image is copied and tagged on its own, as handlePhoto does for one
		for (Parcelable imageUri : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
			copyAndTag(new Intent().putExtra(Intent.EXTRA_STREAM, imageUri), "photo");
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void handlePhoto(Intent intent) {
		//will copy and open the tag screen.
		copyAndTag(intent, "photo");
	}

	private void handleText(Intent intent) {
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		this.subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		this.title = intent.getStringExtra(Intent.EXTRA_TITLE);

		Log.v(LOG_TAG, String.format("subject = %s for %s", subject,
				Intent.EXTRA_SUBJECT));
		Log.v(LOG_TAG, String.format("url = %s for %s", sharedText,
				Intent.EXTRA_TEXT));
		Log.v(LOG_TAG, String.format("title = %s for %s", title,
				Intent.EXTRA_TITLE));
		IntentUtils.dumpIntent(intent);

		Intent captureIntent = new Intent(ShareHandleActivity.this,
				CaptureActivity.class);

		Log.v(LOG_TAG, String.format("url == %s", sharedText));
		// a text without a web address has nothing to capture
		if (sharedText == null || sharedText.indexOf("http") < 0)
			return;
		
		// Keeps the text from the first "http" to the end, dropping any leading words the sharing
		// app put before the link.
		captureIntent.putExtra("url",
				sharedText.substring(sharedText.indexOf("http")));

		captureIntent.putExtra("subject", subject);
		Log.v(LOG_TAG, String.format("capture intent subject = %s", subject));
		startActivity(captureIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.v(LOG_TAG, String.format("request code = %d, resultCode = %d",
				requestCode, resultCode));

		// Only request code 9990 is handled. A result code of 2 forwards the captured file to
		// TagActivity as a "link" entry.
		switch (requestCode) {
		case 9990:
			if (resultCode == 2) {
				Log.v(LOG_TAG, String.format("url = %s",
						data.getStringExtra("url")));

				Intent tagIntent = new Intent(ShareHandleActivity.this,
						TagActivity.class);

				tagIntent.putExtra(PrefKeys.fileUriKey,
						(Parcelable) data.getParcelableExtra(PrefKeys.fileUriKey));
				// The file comes from a capture rather than a shared file, so there is no original
				// name or path to pass.
				tagIntent.putExtra(PrefKeys.originalFileNameKey, "");
				tagIntent.putExtra(PrefKeys.originalFilePathKey, "");
				tagIntent.putExtra(PrefKeys.requestCodeKey, 9999);
				tagIntent.putExtra(PrefKeys.fileSizeKey,
						data.getLongExtra(PrefKeys.fileSizeKey, 0L));
				tagIntent.putExtra(PrefKeys.fileMd5Key,
						data.getStringExtra(PrefKeys.fileMd5Key));
				tagIntent.putExtra("fileCategory", "link");
				tagIntent.putExtra("url", data.getStringExtra("url"));
				ShareHandleActivity.this.startActivity(tagIntent);
			} else {
				Toast.makeText(this,
						getString(R.string.editing_tags_cancled),
						Toast.LENGTH_LONG).show();
			}
		default:
			break;
		}

	}

}
