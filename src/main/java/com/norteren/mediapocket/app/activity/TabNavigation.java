/*
 * Shows media metadata stored in a Dropbox datastore table "fileMetaTable" as a tabbed grid, one
 * tab per category, and imports new photos, videos and audio into the app's media directory.
 * Selecting a tab, or calling showTab after another screen returns, clears the shared mediaItems
 * list, refills it from the datastore through loadFilesByCategory, wraps it in a new
 * MediaGridAdapter and binds that to the grid with the current search text applied as a filter.
 * onResume starts account linking until an account is linked, and builds the views and tabs only
 * the first time it finds adapter null. Picked or captured files go from onActivityResult through
 * importIntentData and importMediaFile, which copy the file under its MD5 name and start
 * TagActivity for tagging. The upload and sync progress singletons notify this activity as an
 * Observer from onCreate until onDestroy.
 */
package com.norteren.mediapocket.app.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxDatastore.SyncStatusListener;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxList;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.dropbox.sync.android.DbxTable.QueryResult;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.adapter.MediaGridAdapter;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.state.CancelFlag;
import com.norteren.mediapocket.app.state.ProgressTracker;
import com.norteren.mediapocket.app.state.StopState;
import com.norteren.mediapocket.app.state.UploadProgress;
import com.norteren.mediapocket.app.systemServices.DownloadService;
import com.norteren.mediapocket.app.systemServices.UploadService;
import com.norteren.mediapocket.app.tasks.FileActionHandler;
import com.norteren.mediapocket.app.tasks.ShareLauncher;
import com.norteren.mediapocket.app.tasks.ThumbnailManager;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.BitmapUtils;
import com.norteren.mediapocket.app.utils.CategoryUpdater;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;
import com.norteren.mediapocket.app.utils.IntentUtils;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered as tab listener, datastore sync-status listener and progress Observer, so callbacks
 * from all three reach the same instance and share its fields.
 */
public class TabNavigation extends SherlockActivity implements
        com.actionbarsherlock.app.ActionBar.TabListener, SyncStatusListener, Observer {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each value
     * must stay distinct.
     */
    private static final int linkingRequestCode = 1000;
    private static final int videoCaptureRequestCode = 9992;
    private static final int imageCaptureRequestCode = 9993;
    private static final int videoPickingRequestCode = 9995;
    private static final int audioPickingRequestCode = 9996;
    private static final int photoPickingRequestCode = 9997;
    /**
     * Package-visible, unlike the other codes, so classes in this package can start an activity
     * with it; onActivityResult treats result 2 under it as edits done and reloads the current
     * tab.
     */
    static final int editTagsRequestCode = 9998;
    private static final int tagNewFileRequestCode = 9999;

    /**
     * Replaced by a new instance on every tab load and on a context-menu delete, so references
     * held elsewhere go stale. It stays null until the first linked onResume, which uses that null
     * to decide whether the views still need building.
     */
    MediaGridAdapter adapter;
    TextView searchEditText;
    /**
     * Non-null while a multi-select action mode is running; openItem toggles selection instead of
     * opening an item while it is set.
     */
    ActionMode actionMode;

    private GridView gridView;

    FileActionHandler shareHandler;
    ShareLauncher contextActionHandler;

    /**
     * Shared backing list: the load methods append to it and return it, and every adapter here is
     * built over it. It is therefore cleared before each load, and removing an item (as the delete
     * context item does) changes what the next adapter is given.
     */
    List mediaItems = new ArrayList();
    /**
     * Set on every activity result; in this class it is read only for a log line in onResume.
     */
    boolean isOnActivityResult = false;

    /**
     * Shared singleton. When onResume finds it cancelled, the current tab is reloaded and the flag
     * reset.
     */
    private CancelFlag cancelFlag;

    /**
     * The three datastore fields are overwritten by each datastore method. The datastore is opened
     * per operation and closed again, while onPause and onDatastoreStatusChange act on whichever
     * instance was stored last.
     */
    private DbxAccount linkedAccount;
    private DbxDatastore datastore;
    private DbxTable fileTable;

    /**
     * Passed to every adapter built here and cleared on each tab selection, so thumbnails are not
     * kept across tabs.
     */
    private ThumbnailManager thumbnailManager;
    /**
     * The camera writes to this location, and the result arrives later in onActivityResult. The
     * URI is kept in a field so that handler can find the captured file.
     */
    private Uri videoUri;
    private FrameLayout clearFrame;
    private LinearLayout mainLayout;
    private FrameLayout mainFrame;

    ImageView clearImageView;
    ProgressBar downloadProgressBar;
    ProgressBar downloadCounterBar;
    /**
     * Progress singletons observed from onCreate to onDestroy; update() tells them apart by type.
     */
    UploadProgress downloadTracker = null;
    ProgressTracker syncTracker = null;

    private String filePathPrefKey = DropboxSyncHelper.FILE_PATH_KEY;
    private String accountPrefKey = DropboxSyncHelper.ACCOUNT_KEY;
    /**
     * Filled in onCreate in the order pictures, video, audio, links; the swipe methods wrap
     * indexes over its length.
     */
    private String[] tabTitles = null;
    String tag = this.getClass().getSimpleName();

    /**
     * onCreate replaces this default with the localized picture title. showTab compares it against
     * localized strings, so it must hold one of the tabTitles values.
     */
    private String currentTabTitle = "Pictures";

    /**
     * Camera output location for photo capture, read back in onActivityResult for the same reason
     * as videoUri.
     */
    private Uri photoUri = null;

    /**
     * Dispatches on request code. A cancelled result only shows a toast, except that cancelling
     * account linking finishes the activity; otherwise onResume would find no linked account and
     * start linking again. Result code 2 is the value the linking, edit-tags and tag-new-file
     * screens use for success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        isOnActivityResult = true;
        if (PrefKeys.verboseLogging) {
            Log.v(tag,
                    String.format("onActivityResult resultCode = %d",
                            resultCode));
        }
        if (resultCode == RESULT_CANCELED) {
            Toast.makeText(TabNavigation.this,
                    getString(R.string.user_cancled_txt), Toast.LENGTH_LONG)
                    .show();
            if (requestCode == linkingRequestCode) {
                finish();
            }
        } else {
            switch (requestCode) {
            case linkingRequestCode:
                // For linking, only 2 counts as success; any other result that is not a cancel
                // also finishes the activity.
                if (resultCode == 2) {
                    // nothing happens here
                    Locale myLocale = getResources().getConfiguration().locale;
                } else {
                    if (PrefKeys.verboseLogging) {
                        Log.v(tag,
                                String.format(
                                        "onActivityResult else resultCode = %d",
                                        resultCode));
                    }
                    finish();
                }
                break;
            case editTagsRequestCode:
                // Reloads the current tab so the edited tags show in the grid; any other result is
                // reported as an editing cancel.
                if (resultCode == 2) {
                    showTab(currentTabTitle);
                    Toast.makeText(this,
                            getString(R.string.editing_done_toast),
                            Toast.LENGTH_LONG).show();
                    adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this,
                            getString(R.string.editing_tags_cancled),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case tagNewFileRequestCode:
                // Result of the TagActivity started by importMediaFile; only 2 reloads the tab,
                // and any other code leaves the grid unchanged.
                if (resultCode == 2) {
                    showTab(currentTabTitle);
                    adapter.notifyDataSetChanged();

                }
                break;

            case videoPickingRequestCode:

                // Gallery picks all go through importIntentData, which derives the category from
                // the URI. Any exception, including a NullPointerException from a null data
                // intent, is reported as a failed copy.
                try {
                    importIntentData(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.file_copy_failed_txt),
                            Toast.LENGTH_LONG).show();
                }
                break;

            case audioPickingRequestCode:

                try {
                    importIntentData(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.file_copy_failed_txt),
                            Toast.LENGTH_LONG).show();
                }
                break;

            case videoCaptureRequestCode:
                // Only IOException is caught here, unlike the picking cases, which catch any
                // Exception.
                try {
                    importMediaFile(videoUri, "video");
                    // The captured original is deleted only once its copy is in the media dir.
                    File capturedVideoFile = new File(videoUri.getPath());
                    Log.v(tag, "video :: " + videoUri.getPath());
                    capturedVideoFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.file_copy_failed_txt),
                            Toast.LENGTH_LONG).show();
                }
                break;

            case imageCaptureRequestCode:
                try {
                    importMediaFile(photoUri, "photo");
                    // The captured original is deleted only once its copy is in the media dir.
                    File capturedImageFile = new File(photoUri.getPath());
                    Log.v(tag, "photo :: " + photoUri.getPath());
                    capturedImageFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.file_copy_failed_txt),
                            Toast.LENGTH_LONG).show();
                }
                break;

            case photoPickingRequestCode:
                try {
                    importIntentData(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.file_copy_failed_txt),
                            Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Turns a picked content URI into a file URI plus a category, then passes both to
     * importMediaFile, which starts the tagging screen.
     */
    private void importIntentData(Intent data) throws IOException {
        Uri uri = data.getData();
        // The documents picker names a media item by its own URI, e.g.
        // content://com.android.providers.media.documents/document/image%3A42; that is the
        // MediaStore item content://media/external/images/media/42.
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            // The document id has the form type:id, so "image:42" splits into ["image", "42"]. Any
            // type other than image or video is mapped to the audio collection.
            String[] typeAndId = DocumentsContract.getDocumentId(uri).split(":");
            uri = Uri.withAppendedPath(typeAndId[0].equals("image")
                    ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : typeAndId[0].equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, typeAndId[1]);
        }
        // The category comes from the MediaStore path prefix. Anything that is neither images nor
        // video, including URIs outside MediaStore, is classed as audio.
        String category;
        if (uri.getPath().startsWith("/external/images/media/")) {
            category = "photo";
        } else if (uri.getPath()
                .startsWith("/external/video/media/")) {
            category = "video";
        } else {
            category = "audio";
        }
        // The non-short-circuit | runs all three prefix tests; the result is the same as with ||.
        // MediaStore URIs are resolved to a real file path because importMediaFile reads size and
        // MD5 from the file system. Other URIs keep their own path, which is then treated as a
        // file path.
        if (uri.getPath().startsWith("/external/images/media/")
                | uri.getPath().startsWith("/external/video/media/")
                | uri.getPath().startsWith("/external/audio/media/")) {
            uri = Uri
                    .fromFile(new File(BitmapUtils.getFilePathFromUri(
                            getApplicationContext(), uri)));
        } else {
            File actualFile = new File(uri.getPath());
        }
        importMediaFile(uri, category);
    }

    /**
     * Copies the source into the app directory under the name <md5>.<extension>, so content
     * imported twice maps to one file name and the later copy overwrites the earlier one. For
     * example, a source whose MD5 is M and whose extension helper returns jpg becomes <app
     * dir>/M.jpg. Size and MD5 are read from the source path before copying.
     */
    private void importMediaFile(Uri sourceURI, String fileCategory)
            throws IOException {
        File actualFile = new File(sourceURI.getPath());
        // File.length returns 0 for a missing file, so an unresolved source yields size 0 here
        // rather than an exception.
        long fileSize = new File(actualFile.getPath()).length();

        String fileMD5 = MediaFileUtils.computeFileMd5(actualFile
                .getPath());

        File copiedFile = null;
        if (sourceURI != null) {
            String copiedFilePath = MediaFileUtils.getAppDirectory()
                    + File.separator
                    + fileMD5
                    + "."
                    + MediaFileUtils.getFileExtension(sourceURI.getPath());
            copiedFile = new File(copiedFilePath);
            // ownerOnly false requests write permission for every user, not just the owner.
            copiedFile.setWritable(true, false);
            // Copies in 1024-byte chunks until read returns 0 or -1; both streams are closed
            // whether or not the copy finishes.
            try (InputStream in = getContentResolver().openInputStream(sourceURI);
                    OutputStream out = new FileOutputStream(copiedFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
        Intent intent;
        intent = new Intent(this, TagActivity.class);
        // The tag screen gets the copy in the media dir, but the name and path of the source file;
        // it is started with tagNewFileRequestCode, so its result refreshes the current tab.
        intent.putExtra(PrefKeys.fileUriKey,
                Uri.fromFile(copiedFile));
        intent.putExtra(PrefKeys.requestCodeKey, tagNewFileRequestCode);
        intent.putExtra(PrefKeys.fileMd5Key, fileMD5);
        // fileSize is the length of the source, read before copying; fileCategory is passed under
        // a literal key, while the other keys come from PrefKeys.
        intent.putExtra(PrefKeys.fileSizeKey, fileSize);
        intent.putExtra(PrefKeys.originalFileNameKey, actualFile.getName());
        intent.putExtra(PrefKeys.originalFilePathKey, actualFile.getAbsolutePath());
        intent.putExtra("fileCategory", fileCategory);
        startActivityForResult(intent, tagNewFileRequestCode);
    }

    @Override
    protected void onResume() {
        // Both bars are looked up in onCreate, so they are not null here; each resume restarts
        // them at zero.
        downloadProgressBar.setProgress(0);
        downloadCounterBar.setProgress(0);
        if (PrefKeys.verboseLogging) {
            Log.v(tag, "on resume was called");
        }
        // Without a linked account the linking screen is started. Its result goes to
        // onActivityResult, which finishes this activity unless linking succeeded.
        if (getAccountManager().hasLinkedAccount()) {
            // The category update runs on every linked resume, before any tab is loaded.
            CategoryUpdater categoryUpdater = new CategoryUpdater();
            categoryUpdater.updateCategoryIfNeeded(getApplicationContext());

            if (adapter == null) {
                // adding the tabs selects the first one, which creates the adapter
                initViews();
                // Binds the adapter created by tab selection to the grid again and reapplies the
                // current search text as its filter.
                adapter.notifyDataSetChanged();
                refreshAdapter();
                adapter.resetItems();
                adapter.getFilter().filter(searchEditText.getText());
            } else if (cancelFlag.isCancelled()) {
                if (PrefKeys.verboseLogging) {
                    Log.v(tag, String.format("isOnActivityResult = %s",
                            isOnActivityResult));
                }
                showTab(currentTabTitle);
                cancelFlag.reset();
            }
            if (PrefKeys.verboseLogging) {
                Log.v(tag, "on resume was called ... linked");
            }
        } else {
            if (PrefKeys.verboseLogging) {
                Log.v(tag, "on resume was called ... unlinked");
            }
            startActivityForResult(
                    new Intent(TabNavigation.this,
                            DropboxLinkingActivity.class), linkingRequestCode);
        }
        super.onResume();

    }

    /**
     * Sets up state that does not need a linked account; views and tabs wait for initViews in
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and layout direction are set before super.onCreate and setContentView, because
        // a theme must be in place before views are inflated.
        setTheme(R.style.Theme_Sherlock_Light);
        applyLayoutDirection();
        super.onCreate(savedInstanceState);

        mediaItems.clear();
        // Tab order is pictures, video, audio, links; swipe navigation and the tab-matching code
        // in onTabSelected and showTab rely on these same strings.
        tabTitles = new String[] {
                getString(R.string.pic_tab_display_text),
                getString(R.string.video_tab_display_text),
                getString(R.string.audio_tab_display_text),
                getString(R.string.hyperlink_tab_display_text) };
        currentTabTitle = getString(R.string.pic_tab_display_text);
        setContentView(R.layout.activity_media);

        // Subscribes to both singletons here and unsubscribes in onDestroy. update() hands every
        // notification to runOnUiThread, so it may be called from any thread.
        downloadTracker = UploadProgress.getInstance();
        downloadTracker.addObserver(this);
        syncTracker = ProgressTracker.getInstance();
        syncTracker.addObserver(this);
        cancelFlag = CancelFlag.getInstance();
        // Fetched after setContentView, because the getters look the bars up by id in the inflated
        // layout.
        downloadProgressBar = getDownloadProgressBar();
        downloadCounterBar = getDownloadCounterBar();
    }

    /**
     * Builds the helpers and listeners and recreates all four tabs. Adding the first tab selects
     * it, which runs onTabSelected. That method uses thumbnailManager and searchEditText, so both
     * must be set before the tab loop.
     */
    private void initViews() {
        searchEditText = (TextView) findViewById(R.id.searchEditText);
        thumbnailManager = new ThumbnailManager(getApplicationContext(), TabNavigation.this);
        shareHandler = new FileActionHandler(getApplicationContext(),
                TabNavigation.this);
        contextActionHandler = new ShareLauncher(getApplicationContext(),
                TabNavigation.this);

        searchEditText.addTextChangedListener(new SearchTextWatcher(
                TabNavigation.this));
        gridView = (GridView) findViewById(R.id.gridview);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        mainFrame = (FrameLayout) findViewById(R.id.mainFrame);
        clearImageView = (ImageView) findViewById(R.id.clearImageView);

        clearFrame = (FrameLayout) findViewById(R.id.searchFrameLayout);

        clearImageView.setOnTouchListener(new ClearSearchAction(
                TabNavigation.this, getApplicationContext()));

        // add tabs
        getSupportActionBar().removeAllTabs();
        getSupportActionBar().setNavigationMode(com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_TABS);

        for (int i = 0; i < tabTitles.length; i++) {
            com.actionbarsherlock.app.ActionBar.Tab tab = getSupportActionBar().newTab();
            tab.setText(tabTitles[i]);
            tab.setTabListener(TabNavigation.this);
            getSupportActionBar().addTab(tab);

        }
    }

    /**
     * Click handler. With no action mode running it opens the item; otherwise it toggles the
     * item's selection. Links are handed straight to the share handler. A local file opens at once
     * only if its copy exists and its MD5 matches; otherwise a dialog showing the size asks the
     * user to confirm.
     */
    public void openItem(int pos) {
        if (actionMode == null) {
            Log.v(tag, "position :::" + pos);
            MediaItem mediaItem = adapter.itemAt(pos);
            String fileName = adapter.itemAt(pos).getFileName();

            String fileType = adapter.itemAt(pos).getType();
            String fileCategory = adapter.itemAt(pos).getCategory();
            String md5 = adapter.itemAt(pos).getMd5();

            Log.i(tag, " clicked on filename " + fileName + "fileType : "
                    + fileType);
            // The size sits in the item's dateAdded slot, which the load methods fill from the
            // record's fileSize field.
            long fileSize = mediaItem.getDateAdded();
            mediaItem.getTags();

            // The local copy is located from md5 and type alone, not from the file name.
            String filePath = AppUtils.buildFilePath(md5,
                    fileType);

            File actualFile = new File(filePath);
            Uri actualFileUri = Uri.fromFile(actualFile);

            // With verbose logging the file is hashed one extra time just for the log line.
            if (PrefKeys.verboseLogging) {
                String calculatedMd5 = MediaFileUtils.computeFileMd5(actualFile
                        .getAbsolutePath());
                Log.v(tag, String.format(
                        "open action filemd5 = %s, calculated md5 = %s", md5,
                        calculatedMd5));
            }
            if (fileCategory.equals("link")) {
                // in case of hyperlink
                shareHandler.handleFile(fileName, md5,
                        Intent.ACTION_VIEW, fileCategory, searchEditText
                                .getText().toString());
            } else {
                // A missing copy, or one whose MD5 differs from the stored value, goes to the
                // confirm dialog instead of being opened.
                if (actualFile.exists()
                        && md5.equals(MediaFileUtils
                                .computeFileMd5(actualFile.getAbsolutePath()))) {
                    shareHandler.handleFile(fileName, md5,
                            Intent.ACTION_VIEW, fileCategory, searchEditText
                                    .getText().toString());
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.open_txt));
                    String size_txt = getString(R.string.n_file_size_txt);
                    String message = getString(R.string.alert_open_txt) + " "
                            + size_txt
                            + AppUtils.formatFileSize(fileSize,
                                    getApplicationContext());
                    // The yes label sits on the negative button with the confirm listener, and no
                    // sits on the positive button with the cancel listener; the listeners, not the
                    // button slots, decide what happens.
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setNegativeButton(
                                    getString(R.string.yes_txt),
                                    new OpenFileConfirmListener(TabNavigation.this,
                                            fileName, md5, fileCategory))
                            .setPositiveButton(getString(R.string.no_txt),
                                    new OpenFileCancelListener(TabNavigation.this));
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        } else {
            toggleItemSelection(pos);
        }
    }

    /**
     * Flips one item's check, then scans the whole adapter to collect every checked item. For
     * example, toggling item 3 on while item 1 is checked gives a selection of items 1 and 3 for
     * the new action mode.
     */
    private void toggleItemSelection(int position) {

        boolean select = adapter.itemAt(position).isChecked();
        adapter.itemAt(position).setChecked(!select);
        adapter.notifyDataSetChanged();
        List selectedItems = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.itemAt(i).isChecked()) {
                selectedItems.add(adapter.itemAt(i));
                if (PrefKeys.verboseLogging) {
                    Log.v(tag, String.format("already selected :: Tags = %s",
                            adapter.itemAt(i).getTags().toString()));
                }
            }
            if (PrefKeys.verboseLogging) {
                Log.v(tag, String.format(
                        "display item name = %s selected = %s", adapter
                                .itemAt(i).getFileName(), adapter.itemAt(i)
                                .isChecked()));
            }
        }
        // Each toggle that leaves items selected starts a fresh action mode with the current
        // selection (the running one is dropped first, so ending it keeps the selection);
        // reaching zero assumes one is already running.
        if (selectedItems.size() > 0) {
            actionMode = null;
            actionMode = startActionMode(new ActionModeCallback(TabNavigation.this,
                    selectedItems));
        } else {
            actionMode.finish();
            actionMode = null;
        }

    }

    /**
     * Public entry point for selection; it shares the toggle logic with clicks made during an
     * action mode.
     */
    public void selectItem(int pos) {
        toggleItemSelection(pos);
    }

    /**
     * Moves to the next tab and wraps around: with four tabs, index 3 becomes (3 + 1) % 4 = 0.
     * Changing the selected navigation item triggers onTabSelected, which reloads the grid.
     */
    public void swipeLeft() {
        int current = getSupportActionBar().getSelectedNavigationIndex();
        getSupportActionBar().setSelectedNavigationItem(
                (current + 1) % tabTitles.length);

        currentTabTitle = tabTitles[(current + 1)
                % tabTitles.length];
        Log.v(tag, String.format("swipe left %d", current));
    }

    /**
     * Adding tabTitles.length keeps the left operand non-negative, because Java's % would return
     * -1 for index 0. With four tabs, (0 - 1 + 4) % 4 = 3, the last tab.
     */
    public void swipeRight() {
        int current = getSupportActionBar().getSelectedNavigationIndex();
        getSupportActionBar().setSelectedNavigationItem(
                (current - 1 + tabTitles.length)
                        % tabTitles.length);
        currentTabTitle = tabTitles[(current - 1
                + tabTitles.length)
                % tabTitles.length];
        Log.v(tag, String.format("swipe right %d", current));
    }

    /**
     * The passed value is not used; toggleItemSelection flips the stored check instead, so the
     * item's stored state and the caller's view must agree.
     */
    public void onItemCheckChanged(int position, boolean checkedValue) {
        toggleItemSelection(position);
    }

    /**
     * Every datastore and file-system call here goes through this account manager, which is built
     * from the application context.
     */
    private DbxAccountManager getAccountManager() {
        return DropboxSyncHelper
                .getAccountManager(getApplicationContext());
    }

    /**
     * Inflates the share and delete items that onContextItemSelected handles.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.media_context_menu, menu);
    }

    /**
     * Mirrors the layout for right-to-left locales on API 17 and later, the first level that has
     * setLayoutDirection; older versions skip the call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void applyLayoutDirection() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(
                    View.LAYOUT_DIRECTION_LOCALE);

        }
    }

    /**
     * The position comes from AdapterContextMenuInfo, so the cast assumes the menu was opened from
     * an AdapterView such as the grid. Ids it does not handle go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // get the filename of the clicked item
        int itemClicked = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        String fileName = adapter.itemAt(itemClicked).getFileName();
        String fileMD5 = adapter.itemAt(itemClicked).getMd5();
        String fileType = adapter.itemAt(itemClicked).getType();
        String fileCategory = adapter.itemAt(itemClicked).getCategory();
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.shareContextItem:
            handled = true;
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.share_ctx_toast_txt) + fileName,
                    Toast.LENGTH_LONG).show();
            shareHandler
                    .handleFile(fileName, fileMD5,
                            Intent.ACTION_SEND, fileCategory, searchEditText
                                    .getText().toString());
            break;
        case R.id.deleteContextItem:
            // Deletes the metadata records and the remote file by name, drops the item from the
            // shared list and binds a new adapter over it. Unlike a tab load, this does not
            // reapply the search filter.
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.delete_ctx_toast_txt) + fileName,
                    Toast.LENGTH_LONG).show();

            deleteFileMeta(fileName, fileMD5, fileType);
            deleteRemoteFile(fileName);
            // The item is fetched through the current adapter, so this must run before the adapter
            // is replaced.
            mediaItems.remove(adapter.itemAt(itemClicked));
            adapter = new MediaGridAdapter(
                    getApplicationContext(), mediaItems, thumbnailManager);
            adapter.notifyDataSetChanged();
            refreshAdapter();
            handled = true;
            break;
        default:
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Opens the default datastore and queries fileMetaTable for records whose fileCategory equals
     * category. It appends one MediaItem per record to mediaItems and returns that list. On any
     * exception it closes the datastore and returns whatever was appended so far, so callers get a
     * possibly empty or partial list rather than an error.
     */
    private List loadFilesByCategory(String category) {
        try {
            linkedAccount = getAccountManager().getLinkedAccount();
            Log.i(tag, String.format("getDisplay list is called!"));
            datastore = DbxDatastore.openDefault(linkedAccount);
            // This activity is added as sync listener on every datastore it opens, so
            // onDatastoreStatusChange can react to incoming changes.
            datastore.addSyncStatusListener(TabNavigation.this);

            fileTable = datastore
                    .getTable("fileMetaTable");

            DbxFields queryParams = new DbxFields();
            queryParams.set("fileCategory", category);
            QueryResult result = fileTable.query(queryParams);

            Iterator itr = result.iterator();
            // The loop runs count times instead of testing hasNext; both come from the same query
            // result.
            int count = result.count();

            for (int i = 0; i < count; i++) {
                DbxRecord rec = (DbxRecord) itr.next();

                // fileName is passed as both of the first two constructor arguments. The MD5 field
                // is named "FileMD5" with a capital F, unlike the other keys, and lookups must
                // match that spelling exactly.
                MediaItem mediaItem = new MediaItem(rec.getString("fileName"),
                        rec.getString("fileName"), rec.getString("fileType"),
                        toStringList(rec.getList("tagList")),
                        rec.getString("FileMD5"), rec.getString("fileCategory"));
                // Optional fields: a record without them leaves the item's default value.
                if (rec.hasField("fileSize")) {
                    mediaItem.setDateAdded(rec.getLong("fileSize"));
                }
                if (rec.hasField("url")) {
                    mediaItem.setUrl(rec.getString("url"));
                }
                mediaItems.add(mediaItem);
            }
            datastore.close();
        } catch (Exception ex) {
            if (datastore != null)
                datastore.close();
            ex.printStackTrace();
        }
        return mediaItems;
    }

    /**
     * Same steps as loadFilesByCategory but with an empty query, so it returns records of every
     * category, and it does not read url. It appends to mediaItems without clearing it, so items
     * already in the list are returned as well.
     */
    private List loadAllFiles() {
        try {
            linkedAccount = getAccountManager().getLinkedAccount();
            Log.i(tag, String.format("getDisplay list is called!"));
            datastore = DbxDatastore.openDefault(linkedAccount);
            datastore.addSyncStatusListener(TabNavigation.this);

            fileTable = datastore
                    .getTable("fileMetaTable");

            DbxFields queryParams = new DbxFields();
            QueryResult result = fileTable.query(queryParams);

            Iterator itr = result.iterator();
            int count = result.count();

            for (int i = 0; i < count; i++) {
                DbxRecord rec = (DbxRecord) itr.next();

                MediaItem mediaItem = new MediaItem(rec.getString("fileName"),
                        rec.getString("fileName"), rec.getString("fileType"),
                        toStringList(rec.getList("tagList")),
                        rec.getString("FileMD5"), rec.getString("fileCategory"));

                if (rec.hasField("fileSize")) {
                    mediaItem.setDateAdded(rec.getLong("fileSize"));
                }
                mediaItems.add(mediaItem);
            }
            datastore.close();
        } catch (Exception ex) {
            if (datastore != null)
                datastore.close();
            ex.printStackTrace();
        }
        return mediaItems;
    }

    /**
     * Deletes every record that matches all three fields, so duplicates sharing name, type and MD5
     * are removed together. sync pushes the deletions before close. Returns false on any exception
     * and true otherwise, including when no record matched.
     */
    boolean deleteFileMeta(String fileName, String fileMD5,
            String fileType) {
        try {
            linkedAccount = getAccountManager().getLinkedAccount();
            datastore = DbxDatastore.openDefault(linkedAccount);
            datastore.addSyncStatusListener(TabNavigation.this);

            fileTable = datastore
                    .getTable("fileMetaTable");

            DbxFields queryParams = new DbxFields().set("fileName", fileName)
                    .set("fileType", fileType).set("FileMD5", fileMD5);
            QueryResult result = fileTable.query(queryParams);

            Iterator itr = result.iterator();
            int count = result.count();

            for (int i = 0; i < count; i++) {
                DbxRecord rec = (DbxRecord) itr.next();
                rec.deleteRecord();
            }
            datastore.sync();
            datastore.close();
        } catch (Exception ex) {
            if (datastore != null)
                datastore.close();
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies a datastore list element by element into a plain list; getString expects every
     * element to be a string, and an empty list gives an empty result.
     */
    private List toStringList(DbxList list) {

        List result = new ArrayList();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            result.add(list.getString(i));
        }
        return result;
    }

    /**
     * Nothing to undo here; onTabSelected clears the shared list and thumbnails itself.
     */
    @Override
    public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(com.actionbarsherlock.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
        // Clears the shared list and ends any running action mode before loading, because that
        // mode's selection refers to the old tab's items.
        mediaItems.clear();
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        thumbnailManager.clear();

        // Matches the tab by its localized text, so these strings must match the titles set on the
        // tabs in initViews. Each branch also records the title so showTab can reload the same tab
        // later.
        if (getString(R.string.pic_tab_display_text).contentEquals(tab.getText())) {
            currentTabTitle = getString(R.string.pic_tab_display_text);
            adapter = new MediaGridAdapter(getApplicationContext(),
                    loadFilesByCategory("photo"), thumbnailManager);
        } else if (getString(R.string.video_tab_display_text).contentEquals(tab.getText())) {
            currentTabTitle = getString(R.string.video_tab_display_text);
            adapter = new MediaGridAdapter(getApplicationContext(),
                    loadFilesByCategory("video"), thumbnailManager);
        } else if (getString(R.string.audio_tab_display_text).contentEquals(tab.getText())) {
            currentTabTitle = getString(R.string.audio_tab_display_text);
            adapter = new MediaGridAdapter(getApplicationContext(),
                    loadFilesByCategory("audio"), thumbnailManager);
        } else if (getString(R.string.hyperlink_tab_display_text).contentEquals(tab.getText())) {
            currentTabTitle = getString(R.string.hyperlink_tab_display_text);
            adapter = new MediaGridAdapter(getApplicationContext(),
                    loadFilesByCategory("link"), thumbnailManager);
        }

        // Every load ends with these four steps: notify, bind to the grid, reset the items and
        // refilter with the current search text, so a search carries over between tabs.
        adapter.notifyDataSetChanged();
        refreshAdapter();
        adapter.resetItems();
        adapter.getFilter().filter(searchEditText.getText());

    }

    /**
     * Same reload as onTabSelected, keyed on a title string instead of a tab, but it neither ends
     * an action mode nor clears thumbnails. It is used after other screens return, when the
     * selected tab stays the same.
     */
    private void showTab(String title) {
        mediaItems.clear();

        if (title.equals(getString(R.string.pic_tab_display_text))) {
            adapter = new MediaGridAdapter(getApplicationContext(),
                    loadFilesByCategory("photo"), thumbnailManager);
        } else if (title.equals(getString(R.string.video_tab_display_text))) {
            adapter = new MediaGridAdapter(getApplicationContext(),
                    loadFilesByCategory("video"), thumbnailManager);
        } else if (title.equals(getString(R.string.audio_tab_display_text))) {
            adapter = new MediaGridAdapter(getApplicationContext(),
                    loadFilesByCategory("audio"), thumbnailManager);
        } else if (title.equals(getString(R.string.hyperlink_tab_display_text))) {
            adapter = new MediaGridAdapter(getApplicationContext(),
                    loadFilesByCategory("link"), thumbnailManager);
        }

        adapter.notifyDataSetChanged();
        refreshAdapter();
        adapter.resetItems();
        adapter.getFilter().filter(searchEditText.getText());

    }

    /**
     * Reselecting the same tab does not reload the grid.
     */
    @Override
    public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
    }

    /**
     * The grid only shows a new adapter after this call, so every path that replaces the adapter
     * calls it.
     */
    private void refreshAdapter() {
        gridView.setAdapter(adapter);
    }

    /**
     * Saves the share picture to the app directory, then builds one send intent for each installed
     * activity whose package or class name contains appName. The names are lower-cased before
     * comparing, so appName must be lower case to match. The first match becomes the chooser's
     * target and the rest are offered as extra initial intents.
     */
    private void shareApp(String appName, int icon, String text) {

        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.media_pocket_share_pic);
            File actualFile = new File(MediaFileUtils.getAppDirectory()
                    + File.separator + "app_propaganda_image.png");
            BitmapUtils.saveBitmap(actualFile,
                    bitmap);

            ArrayList<Intent> targetShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");

            List<ResolveInfo> resInfos = getPackageManager()
                    .queryIntentActivities(shareIntent, 0);
            if (!resInfos.isEmpty()) {
                for (ResolveInfo resInfo : resInfos) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/png");
                    String packageName = resInfo.activityInfo.packageName;
                    if (packageName.toLowerCase().contains(appName)
                            || resInfo.activityInfo.name.toLowerCase().contains(
                                    appName)) {
                        intent.putExtra(Intent.EXTRA_SUBJECT,
                                getString(R.string.mp_try_txt));
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.fromFile(actualFile));
                        intent.setPackage(packageName);
                        targetShareIntents.add(intent);
                    }
                }

                // With no matching app, remove(0) on the empty list throws
                // IndexOutOfBoundsException; the catch below logs it and nothing is shown.
                Intent chooserIntent = Intent.createChooser(
                        targetShareIntents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetShareIntents.toArray(new Parcelable[] {}));
                startActivity(chooserIntent);
            }

        } catch (Exception e) {
            Log.v("VM", "Exception while sending image on" + appName + " "
                    + e.getMessage());
        }
    }

    /**
     * Deletes a file in the linked account's file system, using the item's file name as the path.
     * Returns false on any exception.
     */
    public boolean deleteRemoteFile(String fileName) {
        try {
            DbxFileSystem dbxFs = DbxFileSystem
                    .forAccount(getAccountManager().getLinkedAccount());

            dbxFs.delete(new DbxPath(fileName));
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Builds an add submenu and a settings submenu. The numeric item ids are the cases that
     * onOptionsItemSelected switches on, so the two methods must agree. Camera entries are added
     * only when some app can handle the capture intent.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

        com.actionbarsherlock.view.SubMenu addMenu = menu.addSubMenu(getString(R.string.add_media_file_txt));

        com.actionbarsherlock.view.SubMenu addPhoto = addMenu.addSubMenu(getString(R.string.pick_photo));
        addPhoto.add(Menu.NONE, 12, Menu.NONE,
                getString(R.string.pick_photo_from_gallery));

        boolean open = IntentUtils.isIntentAvailable(
                getApplicationContext(), new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE));
        if (open) {
            addPhoto.add(Menu.NONE, 17, Menu.NONE,
                    getString(R.string.pick_photo_from_camera));

        }

        com.actionbarsherlock.view.SubMenu addVideo = addMenu.addSubMenu(getString(R.string.pick_video));
        addVideo.add(Menu.NONE, 13, Menu.NONE,
                getString(R.string.pick_video_from_gallery));

        open = IntentUtils
                .isIntentAvailable(getApplicationContext(), new Intent(
                        MediaStore.ACTION_VIDEO_CAPTURE));
        if (open) {
            addVideo.add(Menu.NONE, 18, Menu.NONE,
                    getString(R.string.pick_video_from_camera));

        }

        addMenu.add(Menu.NONE, 14, Menu.NONE,
                getString(R.string.add_audio_txt));

        addMenu.setIcon(R.drawable.ic_action_content_new);
        // Both submenus always appear in the action bar with their text.
        addMenu.getItem().setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        com.actionbarsherlock.view.SubMenu moreData = menu.addSubMenu(getString(R.string.menu));

        moreData.add(Menu.NONE, 6, Menu.NONE,
                getString(R.string.label_settings));

        moreData.setIcon(R.drawable.ic_action_action_settings);
        moreData.getItem().setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * Dispatches on menu item id. The default branch also returns true, so an id without its own
     * case is reported as handled; case 16 returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean isClicked = false;
        switch (item.getItemId()) {
        case android.R.id.home: {
            // the home button is not handled here
            break;
        }
        case 0:

            break;

        case 1:
            // Starts the upload service with state true and the button-click broadcast action.
            Intent syncIntent = new Intent(
                    getApplicationContext(),
                    UploadService.class);
            syncIntent.putExtra("broadcastAction", "button clicked");
            syncIntent.putExtra("state", true);
            getApplicationContext().startService(syncIntent);
            isClicked = true;
            break;

        case 2:
            // Same start as case 3, plus the extra "download" = "all".
            Intent intent = new Intent(
                    getApplicationContext(),
                    DownloadService.class);
            intent.putExtra("broadcastAction", "button clicked");
            intent.putExtra("state", true);
            intent.putExtra("download", "all");
            if (PrefKeys.verboseLogging) {
                Log.v(tag, "Starting download service!");
            }
            getApplicationContext().startService(intent);
            isClicked = true;
            break;

        case 3:
            // Create intent to filter file remain to download in background to
            // synching them

            intent = new Intent(
                    getApplicationContext(),
                    DownloadService.class);
            intent.putExtra("broadcastAction", "button clicked");
            intent.putExtra("state", true);
            if (PrefKeys.verboseLogging) {
                Log.v(tag, "Starting download service!");
            }
            getApplicationContext().startService(intent);
            isClicked = true;
            break;

        case 4:
            // Only files accepted by ThumbnailFilenameFilter are deleted from the media dir.
            File cacheDir = MediaFileUtils.getAppDirectory();
            for (File f : listFilesIn(cacheDir)) {
                f.delete();
            }
            isClicked = true;
            break;

        // Opens the sync status screen; no result is expected.
        case 5:
            Intent syncStatusIntent = new Intent(
                    getApplicationContext(),
                    SyncStatusActivity.class);

            startActivity(syncStatusIntent);
            isClicked = true;
            break;

        case 6:
            startActivity(new Intent(TabNavigation.this,
                    AppSettings.class));
            isClicked = true;
            break;

        case 8:
            Intent emailIntent = new Intent(
                    Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                            "feedback@mail.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.thanks_txt));
            startActivity(Intent.createChooser(emailIntent,
                    getString(R.string.send_email_txt)));
            isClicked = true;
            break;

        case 9:
            // The three share cases differ only in the app name matched by shareApp.
            shareApp("gmail", R.drawable.ic_launcher, getString(R.string.mp_url_try_txt));
            isClicked = true;
            break;

        case 10:
            shareApp("facebook", R.drawable.ic_launcher, getString(R.string.mp_url_try_txt));
            isClicked = true;
            break;

        case 11:
            shareApp("twitter", R.drawable.ic_launcher, getString(R.string.mp_url_try_txt));
            isClicked = true;
            break;

        case 12:

            // The three gallery picks use ACTION_GET_CONTENT with a MIME filter. Their results go
            // to importIntentData via the matching picking request codes.
            Intent photoIntent = new Intent();

            // Intent Action Type
            photoIntent.setAction(Intent.ACTION_GET_CONTENT);

            // Type Name And Extesion
            photoIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoIntent.setType("image/*");

            startActivityForResult(photoIntent, photoPickingRequestCode);
            isClicked = true;
            break;

        case 13:

            Intent videoIntent = new Intent();

            // Intent Action Type
            videoIntent.setAction(Intent.ACTION_GET_CONTENT);

            // Type Name And Extesion
            videoIntent.addCategory(Intent.CATEGORY_OPENABLE);
            videoIntent.setType("video/*");
            startActivityForResult(videoIntent, videoPickingRequestCode);
            isClicked = true;
            break;

        case 14:

            // Unlike the photo and video picks, this intent adds no CATEGORY_OPENABLE.
            Intent audioIntent = new Intent();

            // Intent Action Type
            audioIntent.setAction(Intent.ACTION_GET_CONTENT);
            // Type Name And Extesion
            audioIntent.setType("audio/*");
            startActivityForResult(audioIntent, audioPickingRequestCode);
            isClicked = true;
            break;

        case 15:

            // The shared stop flag is set before the upload service is stopped.
            StopState stopState = StopState.getInstance(getApplicationContext());
            stopState.setStopped(true);
            Intent uploadIntent = new Intent(
                    getApplicationContext(),
                    UploadService.class);
            uploadIntent.putExtra("state", false);
            stopService(uploadIntent);

            isClicked = true;
            break;

        case 16:
            // Loads every record, deletes each item's metadata and remote file, then deletes all
            // tags. The displayed grid is not reloaded afterwards.
            List items = loadAllFiles();
            for (Object entry : items) {
                MediaItem mediaItem = (MediaItem) entry;

                deleteFileMeta(mediaItem.getFileName(), mediaItem.getMd5(),
                        mediaItem.getType());
                deleteRemoteFile(mediaItem.getFileName());
            }
            deleteAllTags();// remove tag list

            return true;

        case 17:

            // The camera writes to a URI from createOutputUri. If that returns null, no camera is
            // started. The URI is kept in a field for onActivityResult.
            photoUri = MediaFileUtils.createOutputUri("IMG",
                    "jpg");
            if (this.photoUri != null) {
                launchImageCapture(this.photoUri);
            }

            isClicked = true;
            break;
        case 18:

            // Same as the photo case, with a video output URI kept in videoUri.
            videoUri = MediaFileUtils.createOutputUri("VID",
                    "mp4");
            if (this.videoUri != null) {
                launchVideoCapture(this.videoUri);
            }
            isClicked = true;
            break;
        case 19:
            // Opens the password screen; no result is expected.
            startActivity(new Intent(TabNavigation.this,
                    PasswordActivity.class));
            isClicked = true;
            break;
        default:
            isClicked = true;
            break;
        }
        return isClicked;
    }

    /**
     * EXTRA_OUTPUT makes the camera write the full image to uri instead of returning only a
     * thumbnail in the result intent, which is why onActivityResult reads photoUri rather than the
     * data intent.
     */
    private void launchImageCapture(Uri uri) {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(captureIntent, imageCaptureRequestCode);
    }

    /**
     * Same as launchImageCapture for video; the result is matched by videoCaptureRequestCode and
     * read back through videoUri.
     */
    private void launchVideoCapture(Uri uri) {
        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(captureIntent, videoCaptureRequestCode);
    }

    /**
     * Empties the tags table with an unfiltered query and syncs before closing. Unlike the other
     * datastore methods it adds no sync listener. Returns false on any exception.
     */
    private boolean deleteAllTags() {
        try {
            linkedAccount = getAccountManager().getLinkedAccount();
            datastore = DbxDatastore.openDefault(linkedAccount);
            DbxTable tagsTable = datastore.getTable("tags");
            QueryResult results = tagsTable.query(new DbxFields());
            Iterator itr = results.iterator();
            int count = results.count();
            Log.v(tag, "deleting all tags count =" + count);
            for (int i = 0; i < count; i++) {
                DbxRecord rec = (DbxRecord) itr.next();
                rec.deleteRecord();
            }
            datastore.sync();
            datastore.close();
        } catch (Exception ex) {
            if (datastore != null)
                datastore.close();
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (PrefKeys.verboseLogging) {
            Log.v(tag, "onDestroy is called");
        }
        // The trackers outlive this activity; it stops hearing from them when destroyed.
        downloadTracker.deleteObserver(this);
        syncTracker.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * File.listFiles returns null when rootDir is not a readable directory; the filter decides
     * which files menu case 4 deletes.
     */
    private File[] listFilesIn(File rootDir) {
        return rootDir.listFiles(new ThumbnailFilenameFilter(
                TabNavigation.this));
    }

    /**
     * Pulls in remote changes as soon as the datastore reports incoming ones. It checks the stored
     * datastore field, not the changedDatastore argument.
     */
    @Override
    public void onDatastoreStatusChange(DbxDatastore changedDatastore) {
        if (datastore.getSyncStatus().hasIncoming) {
            try {
                datastore.sync();
            } catch (DbxException e) {
                // a failed sync is retried on the next status change
            }
        }

    }

    @Override
    protected void onPause() {
        // Detaches this activity as sync listener and, if the last stored datastore is still open,
        // syncs and closes it before the activity leaves the foreground.
        if (getAccountManager().hasLinkedAccount()) {
            // stop listening to datastore sync changes
            datastore.removeSyncStatusListener(TabNavigation.this);
            try {
                if (datastore.isOpen()) {
                    datastore.sync();
                    datastore.close();
                }
            } catch (DbxException e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * Routes each notification by observable type to a runnable on the UI thread that updates the
     * matching progress views; other observables are ignored.
     */
    @Override
    public void update(Observable o, Object data) {
        if (o instanceof UploadProgress) {
            runOnUiThread(new DownloadProgressRunnable(
                    TabNavigation.this));
        } else if (o instanceof ProgressTracker) {
            runOnUiThread(new ProgressLogRunnable(
                    TabNavigation.this));
        }
    }

    /**
     * Looks up the bar by id once and caches it; findViewById returns null if this runs before
     * setContentView.
     */
    public ProgressBar getDownloadProgressBar() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.fileDownloadProgressbar);
        }
        return downloadProgressBar;
    }

    /**
     * Same lazy lookup and cache as getDownloadProgressBar, for the download counter bar.
     */
    public ProgressBar getDownloadCounterBar() {
        if (downloadCounterBar == null) {
            downloadCounterBar = (ProgressBar) findViewById(R.id.downloadCounterProgressbar);
        }
        return downloadCounterBar;
    }
}
