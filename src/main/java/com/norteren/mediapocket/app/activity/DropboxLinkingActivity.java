/*
 * Links the app to a Dropbox account and pulls its data once linked. onCreate builds the account
 * manager and hides the login button when an account is already linked; otherwise the button's
 * click listener is built with this activity. A successful link result starts DropboxPullTask with
 * this activity as an ActionCallback. onComplete then updates the file categories, passes a
 * synced-false field set to DropboxSyncHelper.deleteRecords, and finishes with result code 2.
 */
package com.norteren.mediapocket.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxTable;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.callback.ActionCallback;
import com.norteren.mediapocket.app.tasks.DropboxPullTask;
import com.norteren.mediapocket.app.utils.DebugLogger;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;
import com.norteren.mediapocket.app.utils.PrefKeys;

/**
 * Description: Manage Link with Dropbox Account.
 * 
 */

public class DropboxLinkingActivity extends Activity implements
		DbxDatastore.SyncStatusListener, ActionCallback {
	private TextView loginTextView;
	private Button loginButton;
	private Button syncButton;
	/**
	 * The key and secret come from DropboxSyncHelper and are passed to
	 * DbxAccountManager.getInstance on each createAccountManager call.
	 */
	private String appKey = DropboxSyncHelper.APP_KEY;
	private String appSecret = DropboxSyncHelper.APP_SECRET;
	private String tag;
	DbxAccountManager accountManager;

	DbxAccount account;
	DbxTable tagsTable;
	DbxTable fileMetaTable;
	DbxTable.QueryResult queryResult;
	DbxDatastore datastore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String themeTag = DebugLogger.getPreference("Theme", "2131623948",
				getApplicationContext());
		Integer.parseInt(themeTag);
		setTheme(R.style.Theme_Sherlock_Light);
		setLocaleLayoutDirection();
		tag = getClass().getSimpleName();

		setContentView(R.layout.activity_dropbox_login);

		loginTextView = findLoginTextView();
		loginButton = findLoginButton();
		syncButton = (Button) findViewById(R.id.button);
		// The sync button is hidden from the start and nothing in this class shows it again,
		// though its click listener is still set below.
		syncButton.setVisibility(View.GONE);
		// If creating the account manager or reading the linked account throws, the exception is
		// only printed. The login button then keeps its layout visibility and may have no click
		// listener, while the sync listener below is still set.
		try {
			this.accountManager = createAccountManager();

			loginButton.setOnClickListener(new DropboxLinkClickListener(this));
			// With a linked account, the button is hidden and account is stored; no pull is
			// started in that case.
			if (accountManager.hasLinkedAccount()) {
				this.account = accountManager.getLinkedAccount();
				loginButton.setVisibility(View.GONE);

			} else {
				loginButton.setVisibility(View.VISIBLE);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		syncButton.setOnClickListener(new DatastoreOpenClickListener(this));
	}

	@TargetApi(17)
	private void setLocaleLayoutDirection() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().getDecorView().setLayoutDirection(
					View.LAYOUT_DIRECTION_LOCALE);
		}
		
	}

	final DbxAccountManager createAccountManager() {
		return DbxAccountManager.getInstance(getApplicationContext(), appKey,
				appSecret);
	}

	private TextView findLoginTextView() {
		return (TextView) findViewById(R.id.loginTextView);
	}

	private Button findLoginButton() {
		return (Button) findViewById(R.id.loginButton);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// request code 0 is the one used when starting the Dropbox link
		if (requestCode == 0) {
			// The button is hidden at once on success, so it cannot be pressed again while the
			// pull runs.
			if (resultCode == Activity.RESULT_OK) {
				loginButton.setVisibility(View.GONE);
				// Because this activity is an ActionCallback, onComplete can tell it when the task
				// ends. The application context is passed separately.
				DropboxPullTask pullTask = new DropboxPullTask(
						getApplicationContext(), this, this);
				pullTask.execute();
			} else {
				// Any non-OK result, including a user cancel, only shows this toast and leaves the
				// button as it was.
				Toast.makeText(this,
						"Linking with Dropbox failed! Please try again!",
						Toast.LENGTH_LONG).show();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);

		}
	}

	@Override
	public void onDatastoreStatusChange(DbxDatastore datastore) {
		// Syncs the datastore that reports the change, only when incoming changes are pending.
		if (datastore.getSyncStatus().hasIncoming) {
			try {
				datastore.sync();
			} catch (DbxException e) {
				// sync failures are ignored
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (PrefKeys.verboseLogging)
			Log.v(tag, String.format("starting onDestroy method"));
		super.onDestroy();

	}

	@Override
	public void onComplete() {
		if (PrefKeys.verboseLogging)
			Log.v(tag, String.format("starting done method"));

		// Result code 2 is set before finish, so a caller that started this activity for a result
		// receives it.
		setResult(2);

		if (PrefKeys.verboseLogging)
			Log.v(tag, String.format("ending done method"));
		DropboxSyncHelper.updateFileCategories(this
				.getApplicationContext());

		// This field set, with synced equal to false, is the query handed to deleteRecords.
		DbxFields querySyncedFields = new DbxFields().set("synced", false);
		DropboxSyncHelper.deleteRecords(this.getApplicationContext(),
				querySyncedFields);
		finish();
	}
}
