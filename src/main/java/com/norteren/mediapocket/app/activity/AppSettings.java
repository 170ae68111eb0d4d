/*
 * Runs the settings screen: it loads the settings XML, sends every tap to one click handler, and
 * routes each tap by preference key to a sub-screen, a confirmation dialog or a task that needs
 * the network. Clearing the cache and unlinking Dropbox first ask DropboxSyncHelper about unsynced
 * files and show a sorry dialog instead if any exist. Unlinking runs DropboxPushTask with this
 * activity as its ActionCallback, so onComplete shows the final confirmation, and unlinkDropbox
 * drops the account link and closes the screen.
 */
package com.norteren.mediapocket.app.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.callback.ActionCallback;
import com.norteren.mediapocket.app.state.UploadCounter;
import com.norteren.mediapocket.app.tasks.DropboxPushTask;
import com.norteren.mediapocket.app.utils.DebugLogger;
import com.norteren.mediapocket.app.utils.DialogHelper;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;
import com.norteren.mediapocket.app.utils.NetworkChecker;
import com.norteren.mediapocket.app.datastore.DatastoreQuery;

public class AppSettings extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ActionCallback{

	/**
	 * Fetched once in onCreate and read only by the upload branch to decide whether the upload
	 * service is idle.
	 */
	private UploadCounter uploadCounter;
	String logTag = "Settings";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		String themeName = DebugLogger.getPreference("Theme", "2131623948", getApplicationContext());
		
		// Integer.parseInt throws NumberFormatException if the stored Theme value is not a whole
		// number, which aborts onCreate; the parsed value is not used, and the fixed light style
		// below is applied instead.
		Integer.parseInt(themeName);
		
		// setTheme must run before super.onCreate so the window is built with this style.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);

		applyRtlLayout();

		// findPreference works only after the XML is loaded, and it returns null for a key missing
		// from it, which would make the listener calls below throw.
		addPreferencesFromResource(R.xml.settings);

		uploadCounter = UploadCounter.getInstance(getApplicationContext());

		Preference appInfoIntent = findPreference("appinfo_intent");
		Preference clearCache = findPreference("pref_clear_cache");
		Preference clearThumbnail = findPreference("pref_clear_thumb");
		Preference startSyncService = findPreference("pref_start_up_svc");
		Preference startDownloadService = findPreference("pref_start_down_svc");
		Preference imgPreferencesIntent = findPreference("image_pref_intent");
		Preference unlinkDropbox = findPreference("pref_unlink_dropbox");

		// Hides the download-service and thumbnail-clearing entries from the screen, so their
		// click branches cannot be reached by tapping here even though listeners are still
		// attached.
		getPreferenceScreen().removePreference(startDownloadService);

		getPreferenceScreen().removePreference(clearThumbnail);

		appInfoIntent.setOnPreferenceClickListener(this);
		clearCache.setOnPreferenceClickListener(this);
		clearThumbnail.setOnPreferenceClickListener(this);
		startSyncService.setOnPreferenceClickListener(this);
		startDownloadService.setOnPreferenceClickListener(this);
		imgPreferencesIntent.setOnPreferenceClickListener(this);
		unlinkDropbox.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().equals("appinfo_intent")){
			startActivity(new Intent(AppSettings.this, Appinfo.class));
			return false;
		}
		else if(preference.getKey().equals("pref_start_down_svc")){
			if(NetworkChecker.isConnected(getApplicationContext())){
				// The Yes label sits on the negative button and No on the positive, so the
				// listener on each button is matched to its label, not its position;
				// setCancelable(false) forces a choice.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.pref_start_download_svc));
				builder.setMessage(getString(R.string.alert_strt_down_svc_txt))
				.setCancelable(false)

				.setNegativeButton(getString(R.string.yes_txt), new StartDownloadListener(this))
				.setPositiveButton(getString(R.string.no_txt), new StartDownloadCancelListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			}
			else{
				DialogHelper.showConnectionError(getApplicationContext(), this);
			}
			return false;
		}
		else if(preference.getKey().equals("pref_start_up_svc")){

			// Checks run in order: no unsynced files shows a sorry dialog, an idle service asks
			// for confirmation when online, and any other status reports that the service is
			// already running.
			if(!DatastoreQuery.hasUnsyncedFiles(getApplicationContext()))
				DialogHelper.showDialog(getApplicationContext(), this, getString(R.string.sorry_txt), getString(R.string.not_items_for_upload));
			// 0: the upload service is not running
			else if(uploadCounter.getLastStatus() == 0){
				if(NetworkChecker.isConnected(getApplicationContext())){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.pref_start_upload_svc));
					builder.setMessage(getString(R.string.alert_strt_up_svc_txt))
					.setCancelable(false)

					.setNegativeButton(getString(R.string.yes_txt), new StartUploadListener(this))
					.setPositiveButton(getString(R.string.no_txt), new StartUploadCancelListener(this));
					AlertDialog alert = builder.create();
					alert.show();
				}
				else{
					DialogHelper.showConnectionError(getApplicationContext(), this);
				}
				return false;
			}
			else
				DialogHelper.showDialog(getApplicationContext(), this, getString(R.string.sorry_txt), getString(R.string.svc_running_txt));
			return false;
		}
		else if(preference.getKey().equals("pref_clear_thumb")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.pref_clear_thumbnail));
			builder.setMessage(getString(R.string.alert_del_thumb_txt))
			.setCancelable(false)

			.setNegativeButton(getString(R.string.yes_txt), new DeleteThumbnailListener(this))
			.setPositiveButton(getString(R.string.no_txt), new ClearThumbnailsCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
			return false;

		}
		else if(preference.getKey().equals("pref_clear_cache")){
			// With unsynced files, this branch shows the sorry dialog and falls through to the
			// final return false.
			if(DropboxSyncHelper.hasUnsynced(getApplicationContext())){
				showSorryDialog();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.pref_clear_cache));
				builder.setMessage(getString(R.string.alert_clear_localc_cache))
				.setCancelable(false)

				.setNegativeButton(getString(R.string.yes_txt), new DeleteFilesListener(this))
				.setPositiveButton(getString(R.string.no_txt), new ClearCacheCancelListener(this));
				AlertDialog alert = builder.create();
				alert.show();
				return false;
			}
		}
		else if(preference.getKey().equals("image_pref_intent")){
			startActivity(new Intent(AppSettings.this, Settings_Thumbnail.class));
			return false;
		}
		else if(preference.getKey().equals("pref_unlink_dropbox")){
			// Unlinking needs both no unsynced files and a connection before the push task starts.
			if(DropboxSyncHelper.hasUnsynced(getApplicationContext())){
				showSorryDialog();
			}
			else{
				if(NetworkChecker.isConnected(getApplicationContext())){
					// This activity is passed both as the UI host and as the ActionCallback, so
					// the task's completion lands in onComplete below.
					new DropboxPushTask(getApplicationContext(), this, this).execute();
				}
				else{
					DialogHelper.showConnectionError(getApplicationContext(), this);
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Unlike the confirmation dialogs, this one can be dismissed with Back because it only
	 * informs.
	 */
	private void showSorryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.cannot_do_it_unsynced_files));
		builder.setCancelable(true);

		builder.setNeutralButton(getString(R.string.ok_txt), new SorryDialogDismissListener(this));

		builder.setTitle(getString(R.string.sorry_txt));	
		builder.create().show();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// If this activity is registered as a change listener, returning false makes Android
		// discard every new value.
		return false;
	}

	@TargetApi(17)
	private void applyRtlLayout() {
		// setLayoutDirection exists only from API 17, so older devices skip it;
		// LAYOUT_DIRECTION_LOCALE mirrors the layout for right-to-left locales.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
		}
	}

	/* (non-Javadoc)
	 * @see com.norteren.mediapocket.app.callback.ActionCallback#onComplete()
	 */
	@Override
	public void onComplete() {
		// Asks for confirmation before unlinking. DeleteFilesUnlinkListener handles Yes and
		// UnlinkCancelListener handles No.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pref_unlink_dropbox_title));
		builder.setMessage(getString(R.string.alert_clear_unlink))
		.setCancelable(false)

		.setNegativeButton(getString(R.string.yes_txt), new DeleteFilesUnlinkListener(this))
		.setPositiveButton(getString(R.string.no_txt), new UnlinkCancelListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void unlinkDropbox() {
		Log.v(logTag, String.format("Unlink is called"));
		// The activity closes right after the account link is dropped.
		DropboxSyncHelper.getAccountManager(getApplicationContext()).unlink();
		finish();
	}

}
