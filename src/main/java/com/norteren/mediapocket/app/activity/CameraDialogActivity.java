/*
 * Shows a transparent, full-screen, portrait dialog asking whether to save a captured file into
 * the app, with a do-not-show check box handled by CameraToggleListener. The file's Uri comes from
 * the launching intent and is handed to CameraUploadListener for the Yes button. copySharedFile
 * copies a file into the app directory under its MD5-based name. It then starts TagActivity with
 * the copy's Uri and the original's size, name and path.
 */
package com.norteren.mediapocket.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraDialogActivity extends Activity {

	String fileTag = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		// requestWindowFeature must be called before any content is added, so all window setup
		// happens before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A transparent window background leaves only the dialog visible over the screen
		// underneath.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		super.onCreate(savedInstanceState);

		// getExtras returns null when the intent has no extras, so this activity must be started
		// with the file Uri extra or it throws here.
		Uri outputFileUri = (Uri) getIntent().getExtras().get(PrefKeys.fileUriKey);

		View checkBoxView = View.inflate(this, R.layout.checkbox, null);
		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		checkBox.setOnCheckedChangeListener(new CameraToggleListener(this));
		checkBox.setText(getString(R.string.do_not_show_txt));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.saving_to_mediapocket_txt));
		// Yes sits on the negative button and No on the positive; setCancelable(false) stops Back
		// from closing the dialog without a choice.
		builder.setMessage(getString(R.string.save_to_mp_question_txt))
				.setView(checkBoxView)
				.setCancelable(false)
				.setNegativeButton(getString(R.string.yes_txt),
						new CameraUploadListener(this, outputFileUri))
				.setPositiveButton(getString(R.string.no_txt),
						new CameraDialogCloseListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Copy shared file.
	 *
	 * @param fileUri      the file uri
	 * @param fileCategory the file category
	 * @throws IOException
	 */
	final void copySharedFile(Uri fileUri, String fileCategory) throws IOException {

		// Size and MD5 are read from File(fileUri.getPath()), which treats the Uri path as a
		// filesystem path, while the copy below reads through the ContentResolver; File.length
		// returns 0 for a missing file.
		File sourceFile = new File(fileUri.getPath());
		MediaFileUtils.computeFileMd5(sourceFile.getPath());
		long fileLength = sourceFile.length();
		String extension;

		String md5 = MediaFileUtils.computeFileMd5(sourceFile.getPath());
		File outputFile = null;
		if (fileUri != null) {

			OutputStream outputStream;
			extension = MediaFileUtils.getFileExtension(fileUri.getPath());
			// The copy is named by content: an MD5 of a1b2 with extension jpg gives
			// <appdir>/a1b2.jpg, so copying the same content twice writes to the same file.
			String localCopyPath = MediaFileUtils
					.getAppDirectory()
					+ File.separator
					+ md5
					+ "." + extension;

			// openInputStream throws FileNotFoundException when the Uri cannot be opened, which
			// leaves this method through its IOException clause.
			InputStream inputStream = this.getContentResolver()
					.openInputStream(fileUri);

			// copy the temp file to use for upload
			outputFile = new File(localCopyPath);
			outputFile.setWritable(true, false);
			outputStream = new FileOutputStream(outputFile);
			byte[] buffer = new byte[1024];
			int count;

			// Copies in 1024-byte chunks until read returns -1 at end of stream; both streams are
			// closed whether or not the copy finishes.
			try {
				while ((count = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, count);
				}
			} finally {
				outputStream.close();
				inputStream.close();
			}
		}

		// start the upload activity intent
		Intent uploadIntent = new Intent(
				CameraDialogActivity.this, TagActivity.class);
		uploadIntent.putExtra(PrefKeys.fileUriKey, Uri.fromFile(outputFile));
		// TagActivity receives the request code as an extra, not as a startActivityForResult code.
		uploadIntent.putExtra(PrefKeys.requestCodeKey, 9999);
		uploadIntent.putExtra(PrefKeys.fileMd5Key, md5);
		uploadIntent.putExtra(PrefKeys.fileSizeKey, fileLength);
		uploadIntent.putExtra(PrefKeys.originalFileNameKey,
				sourceFile.getName());
		uploadIntent.putExtra(PrefKeys.originalFilePathKey,
				sourceFile.getAbsolutePath());
		// The category extra uses a literal key rather than a PrefKeys constant, so the reader
		// must use the same string.
		uploadIntent.putExtra("fileCategory",fileCategory);
		startActivity(uploadIntent);

	}
}
