package com.norteren.mediapocket.app.activity;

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

import com.actionbarsherlock.app.SherlockActivity;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.systemServices.UploadService;
import com.norteren.mediapocket.app.state.CancelFlag;
import com.norteren.mediapocket.app.utils.PrefKeys;

/**
 * This activity is the popup dialog for requesting confirmation before uploads
 */

public class UploadDialogActivity extends SherlockActivity {
	private String tag = getClass().getSimpleName();
	/**
	 * Shared flag from CancelFlag.getInstance. The instance that set it resets it in onDestroy so a
	 * later instance can show the dialog again.
	 */
	CancelFlag cancelFlag = null;
	private boolean dialogShown = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialogShown)
			cancelFlag.reset();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);

		// Window feature, orientation and flags are set before super.onCreate;
		// requestWindowFeature must come before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		cancelFlag = CancelFlag.getInstance();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Transparent background, so only the dialog shows over whatever is behind.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		super.onCreate(savedInstanceState);

		Intent notificationIntent = getIntent();
		Uri fileUri = (Uri) notificationIntent.getExtras().get(PrefKeys.fileUriKey);
		Intent uIntent = new Intent(UploadDialogActivity.this, UploadService.class);
		String broadcastAction = (String) notificationIntent.getExtras().get("broadcastAction");
		boolean state = notificationIntent.getBooleanExtra("state", false);
		// broadcastAction and state are forwarded unchanged to UploadService.
		uIntent.putExtra("broadcastAction", broadcastAction);
		uIntent.putExtra("state", state);


		final View checkBoxView = View.inflate(this, R.layout.checkbox, null);
		CheckBox cb = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		// The checkbox state changes go to AskBeforeUploadToggleListener.
		cb.setOnCheckedChangeListener(new AskBeforeUploadToggleListener(this));
		cb.setText(getString(R.string.do_not_show_txt));

		// The flag is set before the dialog shows, so while it stays set another instance shows
		// nothing and closes at once.
		if (!cancelFlag.isCancelled()) {
			cancelFlag.setCancelled(true);
			dialogShown = true;

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UploadDialogActivity.this);
			alertDialogBuilder.setTitle(getString(R.string.start_upload_txt));
			// set dialog message
			alertDialogBuilder.setMessage(getString(R.string.start_upload_question)).setView(checkBoxView)
					.setCancelable(false).setNegativeButton(getString(R.string.yes_txt), new UploadConfirmListener(this, uIntent))
					.setPositiveButton(getString(R.string.no_txt), new UploadCancelListener(this));

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		} else {
			finish();
		}
	}

}
