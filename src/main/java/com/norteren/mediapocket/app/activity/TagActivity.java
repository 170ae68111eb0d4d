/*
 * Lets the user pick tags for one incoming file or link and records the choice in the linked
 * Dropbox datastore. onCreate reads the file details from the intent extras and watermarks link
 * files unless requestCode is 9998. It then either starts DropboxLinkingActivity or builds the tag
 * list at once. Tags come from the "tags" table into allTags, and each tag's enabled flag is the
 * selection. Each pause writes the enabled tags into an inserted or updated "fileMetaTable" record
 * and closes the datastore, and onResume reopens it for the next round.
 */
package com.norteren.mediapocket.app.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxDatastore.SyncStatusListener;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxList;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.dropbox.sync.android.DbxTable.QueryResult;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.adapter.CheckableListAdapter;
import com.norteren.mediapocket.app.model.Tag;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.BitmapUtils;
import com.norteren.mediapocket.app.utils.DebugLogger;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;
import com.norteren.mediapocket.app.utils.Watermark;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This activity shows tags list and has buttons to close and create a new tag
 */

public class TagActivity extends SherlockActivity implements OnItemClickListener, SyncStatusListener {
	/**
	 * Every tag read from the "tags" table; loadTags returns this same list to the adapter, and
	 * Tag.isEnabled marks what onPause saves and hasSelectedTag checks.
	 */
	List allTags = new ArrayList();
	List selectedTags = new ArrayList();
	ListView tagListView;
	CheckableListAdapter tagAdapter;
	private DbxAccountManager accountManager;
	private DbxAccount linkedAccount;
	/**
	 * Opened in loadTags, closed at the end of onPause and after a failed deleteTag, and reopened
	 * in onResume; deleteTag and onDatastoreStatusChange use it as they find it.
	 */
	DbxDatastore datastore;
	DbxTable tagsTable;
	private DbxTable fileMetaTable;
	private String appKey = DropboxSyncHelper.APP_KEY;
	private String appSecret = DropboxSyncHelper.APP_SECRET;
	String tag = TagActivity.class.getSimpleName();
	private Button linkButton;
	EditText searchEditText;
	private Button closeButton;
	private Button newButton;
	ImageView clearImageView;
	/**
	 * Tag names from the intent; getStringArrayListExtra gives null when the extra is absent, and
	 * then nothing is preselected.
	 */
	private List selectedTagNames;
	private Uri fileUri;
	private String originalFilePath;
	/**
	 * Starts as the intent's md5; for a watermarked link it takes the value returned by
	 * Watermark.addWatermark, and it names the stored file as "/<md5>.<type>".
	 */
	private String fileMd5;
	private long fileSize;
	private String originalFileName;
	private SharedPreferences preferences;
	private boolean createThumb;
	private String url;
	private String subject;
	/**
	 * Overwritten from the "fileCategory" extra in onCreate; the value "link" selects the
	 * watermark step and the url-only lookup in onPause.
	 */
	private String fileCategory = "";
	/**
	 * 9998 skips watermarking, drops fileSize from the lookup and suppresses the "already there"
	 * toast; 9998 and 9999 both set result 2 on back.
	 */
	int requestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// the theme setting is read, but the light theme is always applied
		Integer.parseInt(DebugLogger.getPreference("Theme", "2131623948", getApplicationContext()));
		setTheme(R.style.Theme_Sherlock_Light);

		applyLayoutDirection();

		// create_thumb defaults to true when the preference was never stored.
		preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		createThumb = preferences.getBoolean("create_thumb", true);
		super.onCreate(savedInstanceState);
		// Every extra below is read from getExtras(), so the starting intent must carry a Bundle.
		fileUri = (Uri) getIntent().getExtras().get(PrefKeys.fileUriKey);
		originalFileName = (String) getIntent().getExtras().get(PrefKeys.originalFileNameKey);
		originalFilePath = (String) getIntent().getExtras().get(PrefKeys.originalFilePathKey);
		// Parsing the toString form accepts any extra whose text is a number, e.g. a String "7" or
		// an Integer 7 both give 7.
		requestCode =  Integer.parseInt(getIntent().getExtras().get(PrefKeys.requestCodeKey).toString());
		fileMd5 = (String) getIntent().getExtras().get(PrefKeys.fileMd5Key);
		selectedTagNames = getIntent().getStringArrayListExtra(PrefKeys.tagListKey);
		// Radix 10 is explicit; a non-numeric size text throws here and onCreate fails.
		fileSize = Long.parseLong(getIntent().getExtras().get(PrefKeys.fileSizeKey).toString(), 10);
		fileCategory = (String) getIntent().getExtras().get("fileCategory");
		url = getIntent().getStringExtra("url");
		subject = getIntent().getStringExtra("subject");

		Log.v(tag, String.format("tags subject = %s", subject));
		
		// watermark link files unless the request code is 9998
		if (fileCategory.equals("link") && requestCode != 9998) {
			// The return value of addWatermark replaces fileMd5, and the file at the rebuilt path
			// then supplies the new fileUri and fileSize; if addWatermark throws, all three keep
			// their intent values.
			try {
				Log.v(tag, String.format("file uri = %s", fileUri.getPath()));
				// adding watermark
				fileMd5 = Watermark.addWatermark(
						AppUtils.buildFilePath(fileMd5, MediaFileUtils.getFileExtension(fileUri.getPath())),
						getApplicationContext());

				// assign watermarked file
				File file = new File(AppUtils.buildFilePath(fileMd5, MediaFileUtils.getFileExtension(fileUri.getPath())));
				fileUri = Uri.fromFile(file);
				fileSize = file.length();
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.v(tag, String.format("error occurred while watermarking"));
			}
		}

		// Verbose state logging happens only when PrefKeys.verboseLogging is set.
		if (PrefKeys.verboseLogging) {
			Log.v(tag, String.format("initial fileSize = %d, requestCode = %d", fileSize, requestCode));
			Log.v(tag, String.format("initial fileCategory = %s", fileCategory));
		}

		setContentView(R.layout.tag_activity);
		linkButton = (Button) findViewById(R.id.link_button);
		linkButton.setVisibility(View.GONE);

		if (!getAccountManager().hasLinkedAccount()) {
			// link the Dropbox account first; the views are set up on success
			startActivityForResult(new Intent(TagActivity.this, DropboxLinkingActivity.class), 1000);

		} else {
			setupViews();
		}

	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) // layout direction is only available from API 17
	private void applyLayoutDirection() {
		// The annotation only silences the lint check; this runtime check is what keeps devices
		// below API 17 from calling setLayoutDirection.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

	}

	/**
	 * Must run only with a linked account, because loadTags opens the default datastore for it; if
	 * loading throws, the list shows whatever allTags already holds.
	 */
	private void setupViews() {
		// inflate view
		tagListView = (ListView) findViewById(R.id.my_list);
		tagAdapter = new CheckableListAdapter(this, loadTags());
		tagListView.setAdapter(tagAdapter);
		tagListView.setOnItemClickListener(this);
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		clearImageView = (ImageView) findViewById(R.id.clearImageView);

		newButton = (Button) findViewById(R.id.newButton);
		closeButton = (Button) findViewById(R.id.closeButton);

		clearImageView.setOnTouchListener(new ClearTagSearchAction(this, getApplicationContext()));

		closeButton.setOnClickListener(new TagDoneClickListener(this));

		newButton.setOnClickListener(new AddTagClickListener(this));

		searchEditText.addTextChangedListener(new TagSearchTextWatcher(this));

		if (selectedTagNames != null) {
			// pre-select the tags that were passed in
			for (Tag tag : (List<Tag>) allTags) {
				// contains compares with equals, so names must match exactly, case included; here
				// tag is the loop variable, not the log-tag field.
				if (selectedTagNames.contains(tag.getValue()))
					tag.setEnabled(true);
			}
		}
		// A long press on a row opens tags_context_menu, which onContextItemSelected handles.
		registerForContextMenu(tagListView);

	}

	/**
	 * @return true if at least one tag is selected
	 */
	final boolean hasSelectedTag() {
		// An empty allTags returns false, which makes onKeyDown show the no-tag alert.
		for (Tag tag : (List<Tag>) allTags) {
			if (tag.isEnabled())
				return true;

		}
		return false;
	}

	private DbxAccountManager getAccountManager() {
		// Built from the app key and secret fields; loadTags instead gets its manager from
		// DropboxSyncHelper.
		return DbxAccountManager.getInstance(getApplicationContext(), appKey, appSecret);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.tags_context_menu, menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position is an adapter position from the long-pressed row; the Tag fetched through
		// itemAt is the object later removed from allTags.
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		String selectedTag = tagAdapter.itemAt(position).getValue();

		switch (item.getItemId()) {
		case R.id.deleteContextItem:
			// The list is updated whatever deleteTag returns.
			deleteTag(selectedTag);
				allTags.remove(tagAdapter.itemAt(position));
				
				// The adapter is reset, the current search text is reapplied as a filter, and the
				// adapter is reattached and notified so the rows redraw without the removed tag.
				tagAdapter.resetItems();
				tagAdapter.getFilter().filter(searchEditText.getText());

				tagListView.setAdapter(tagAdapter);

				tagAdapter.notifyDataSetChanged();
				
				
				return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Deletes every "tags" record whose tagName equals tagName, then syncs, and returns true; it
	 * needs datastore open. On any exception it closes datastore and returns false, and it stays
	 * closed until onResume.
	 */
	private boolean deleteTag(String tagName) {
		boolean result;

		try {
			linkedAccount = getAccountManager().getLinkedAccount();
			tagsTable = datastore.getTable("tags");

			DbxFields query = new DbxFields().set("tagName", tagName);
			DbxTable.QueryResult results = tagsTable.query(query);
			Iterator<DbxRecord> resultIterator = results.iterator();
			// count bounds the loop instead of hasNext, e.g. three matching records give exactly
			// three next() and deleteRecord calls.
			int count = results.count();
			for (int i = 0; i < count; i++) {
				DbxRecord record = resultIterator.next();
				record.deleteRecord();
			}
			datastore.sync();

			result = true;

		} catch (Exception ex) {
			datastore.close();
			ex.printStackTrace();
			result = false;
		}

		return result;
	}

	@Override
	public void onItemClick(AdapterView lvAdapter, View view, int position, long row) {
		TextView label = (TextView) view.getTag(R.id.label);

		// The log names match the toggled tag only while adapter positions line up with allTags
		// positions.
		Log.i(tag, " setSelected(true) = " + ((Tag) allTags.get(position)).getValue());

		// The checkbox's state before the click decides the toggle: unchecked enables the tag,
		// checked disables it; row views are reached through view tags keyed by R.id.check and
		// R.id.label.
		if (!((CheckBox) view.getTag(R.id.check)).isChecked()) {
			tagAdapter.itemAt(position).setEnabled(true);

			Log.i(tag, " setSelected(true) = " + ((Tag) allTags.get(position)).getValue());
		} else {
			tagAdapter.itemAt(position).setEnabled(false);
			Log.i(tag, " setSelected(false) = " + ((Tag) allTags.get(position)).getValue());
		}
		// Setting the adapter again makes the ListView rebuild its rows, so each checkbox shows
		// the new enabled state.
		tagListView.setAdapter(tagAdapter);
		tagListView.setOnItemClickListener(this);

	}

	/**
	 * Opens the default datastore for the linked account, registers this activity for sync status
	 * changes and appends one Tag per "tags" record to allTags. It never clears the list, and on
	 * an exception it returns whatever was appended so far.
	 */
	private List loadTags() {

		try {
			accountManager = DropboxSyncHelper.getAccountManager(getApplicationContext());

			linkedAccount = accountManager.getLinkedAccount();

			datastore = DbxDatastore.openDefault(linkedAccount);

			datastore.addSyncStatusListener(this);

			tagsTable = datastore.getTable("tags");
			DbxTable.QueryResult results = tagsTable.query();
			Iterator<DbxRecord> resultIterator = results.iterator();
			int count = results.count();

			for (int i = 0; i < count; i++) {
				DbxRecord result = resultIterator.next();
				String tagName = result.getString("tagName");
				allTags.add(new Tag(tagName));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return allTags;
	}

	/**
	 * Saving happens on every pause, and the datastore is closed afterwards. The stored tagList
	 * holds the values of all enabled tags, in list order. With no datastore opened there is
	 * nothing to save through.
	 */
	@Override
	protected void onPause() {

		// With no datastore, as when linking never finished or the first open threw, nothing is
		// saved and only setResult runs.
		if (getAccountManager().hasLinkedAccount() && datastore != null) {
			DbxList tagList = new DbxList();
			Log.i(tag, "OnPause called");
			for (Tag tagItem : (List<Tag>) selectedTags) {
				Log.i(tag + " Selected TAGS:", tagItem.getValue());
			}
			for (Tag tagItem : (List<Tag>) allTags) {
				Log.i(tag + "All TAGS:", tagItem.getValue() + (tagItem.isEnabled() ? " is Selected" : " is not selected"));
				if (tagItem.isEnabled())
					tagList.add(tagItem.getValue());

			}

			// Save data to Dropbox

			try {
				Log.i(tag, "Received FileUri=" + fileUri.getPath());
				String fileType = MediaFileUtils.getFileExtension(fileUri.getPath());

				if (PrefKeys.verboseLogging) {
					Log.v(tag, String.format("fileType = %s", fileType));
					Log.v(tag, String.format("fileSize = %d", fileSize));
					Log.v(tag, String.format("FileMD5 = %s", fileMd5));
				}

				DbxFields fields = new DbxFields();

			
				// The query fields decide which record is the same item: request 9998 matches
				// fileType and FileMD5, other non-links also match fileSize, and links match only
				// url. A link watermarked again under a new md5 still finds its old record by url.
				if (requestCode == 9998) {
					fields.set("fileType", fileType).set(
							"FileMD5", fileMd5);
				} else if (!fileCategory.equals("link")) {
					fields.set("fileType", fileType).set("fileSize", fileSize).set("FileMD5", fileMd5);
				}
				else {
					// links are looked up by their url
					fields.set("url", url);
				}


				fileMetaTable = datastore.getTable("fileMetaTable");
				QueryResult results = fileMetaTable.query(fields);

				int count = results.count();
				Log.v(tag, String.format(" count = %d", count));

				Iterator<DbxRecord> resultIterator = results.iterator();

				// No match inserts a full record under the name "/<md5>.<type>", e.g. md5 m and
				// type jpg give "/m.jpg".
				if (count == 0) {
					// if file not found then adding the file in the database
					
					String fileName = "/" + fileMd5 + "." + fileType;

					Log.v(tag, String.format("fileCategory = %s", fileCategory));

					// Null url and subject are stored as empty strings, CRC is stored empty and
					// synced starts false.
					fileMetaTable.insert().set("fileName", fileName).set("tagList", tagList)
							.set("fileType", fileType).set("fileSize", fileSize).set("FileMD5", fileMd5)
							.set("CRC", "").set("originalFileName", originalFileName)
							.set("originalFilePath", originalFilePath).set("synced", false)
							.set("fileCategory", fileCategory).set("url", url == null ? "" : url)
							.set("subject", subject == null ? "" : subject);
					datastore.sync();

					// The thumbnail is square with the side from image_size_list, so the default
					// "128" gives 128 x 128; a non-numeric value throws here after the record was
					// already inserted and synced.
					int imageSize = Integer.parseInt(preferences.getString("image_size_list", "128"));
					
					if (TagActivity.this.createThumb)
						BitmapUtils.createThumbnailFile(fileMd5, fileName, imageSize, imageSize);

					Toast.makeText(this, getString(R.string.file_added_txt), Toast.LENGTH_LONG).show();

				} else {
					// Only the first matching record is updated, even when count is above one.
					String fileName = "/" + fileMd5 + "." + fileType;

					// the file already exists, so its record is updated
					DbxRecord result = resultIterator.next();

					// The old file's path is built from the stored md5 and fileType, read before
					// the record is overwritten below.
					File oldFile = new File(AppUtils.buildFilePath(result.getString("FileMD5"), result.getString("fileType")));
					
					// only deletes the older file of a link if its md5 is different
					if(result.getString("fileCategory").equals("link")) {
						if(!result.getString("FileMD5").equals(fileMd5)) {
							oldFile.delete();
						}
					}

							// tagList replaces the stored list entirely, and fileName and FileMD5
							// follow the current md5, which for a link can differ from the stored
							// one.
							result.set("tagList", tagList).set("fileName", fileName).set("FileMD5", fileMd5);
							datastore.sync();
	
					
					
					// Request 9998 updates the record without a toast.
					if(requestCode != 9998)
						Toast.makeText(this, getString(R.string.file_already_there_txt), Toast.LENGTH_LONG).show();

				}

			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i(tag, " Error in uploading file");
			}
			// Reached after a save or a caught exception alike, so every save attempt ends with
			// the listener removed and the datastore closed.
			datastore.removeSyncStatusListener(this);
			datastore.close();
		}
		// Result 2 is set on every pause, whether or not anything was saved.
		setResult(2);
		super.onPause();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no enabled tag, back shows a non-cancelable alert and returns false, keeping the
		// activity open; otherwise requests 9998 and 9999 set result 2 before the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!hasSelectedTag()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.tag_not_sel_alrt_txt)).setCancelable(false)
						.setNeutralButton(getString(R.string.ok_txt), new TagDismissListener(this));
				builder.setTitle(getString(R.string.tag_not_sel_alert_title));
				AlertDialog alert = builder.create();
				alert.show();
				return false;
			}
			else {
				if (requestCode == 9998 || requestCode == 9999) {
					setResult(2);
				}
				return super.onKeyDown(keyCode, event);
			}
		}

		else {

			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onStop() {
		Log.i(tag, "OnStop called");
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		Log.i(tag, "OnDestroy called");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// While datastore is still null, as during linking, isOpen throws and the catch only
		// prints it.
		try {
			// onPause closed it: open it again for the tags and the next save.
			if (!datastore.isOpen()) {
				datastore = DbxDatastore.openDefault(linkedAccount);
			}
			datastore.addSyncStatusListener(this);
			tagsTable = datastore.getTable("tags");

		} catch (Exception ex) {

			ex.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// 1000 is the linking request from onCreate: result 2 builds the tag list, any other
		// result closes this activity.
		if (requestCode == 1000) {

			if (resultCode == 2) {
				setupViews();
			} else {
				finish();
			}
		}

	}

	@Override
	public void onDatastoreStatusChange(DbxDatastore datastore) {
		// Reads the datastore field, not the parameter; pending incoming changes trigger a sync to
		// apply them, and a DbxException from it is dropped.
		if (this.datastore.getSyncStatus().hasIncoming) {
			try {
				this.datastore.sync();
			} catch (DbxException e) {
			}
		}
	}

}
