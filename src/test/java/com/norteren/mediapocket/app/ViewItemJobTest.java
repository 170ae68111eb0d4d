package com.norteren.mediapocket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.norteren.mediapocket.app.activity.DisplayThumbnailsActivity;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.activity.TagActivity;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** [view-item]: a tap on a grid cell opens the item, and the status bar's icons act on it. */
@RunWith(RobolectricTestRunner.class)
public class ViewItemJobTest {
    private ActivityController<TabNavigation> tabs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshInstall();
        tabs = AppTestSupport.startAndLink();
    }

    static File jpeg(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return AppTestSupport.tempFile(name, out.toByteArray());
    }

    static void addPhoto(ActivityController<TabNavigation> tabs, int color) throws Exception {
        AppTestSupport.importFromGallery(tabs, "photo", jpeg("photo.jpg", color), "beach");
    }

    /** The settings' upload button sends every unsynced file to the account; then back to the tabs. */
    static void upload(ActivityController<TabNavigation> tabs) throws Exception {
        AppTestSupport.waitStopped(AppTestSupport.startUploadFromSettings(tabs).get());
        tabs.restart().resume();
        AppTestSupport.idle();
    }

    /** The tab picked on TabNavigation; returns its grid. */
    static GridView grid(ActivityController<TabNavigation> tabs, int tab) {
        tabs.get().getSupportActionBar().setSelectedNavigationItem(tab);
        AppTestSupport.idle();
        return (GridView) tabs.get().findViewById(R.id.gridview);
    }

    static MediaItem item(GridView grid, int position) {
        return (MediaItem) grid.getAdapter().getItem(position);
    }

    /** A finger on the cell's picture: a tap, or held for a long press. */
    static void touch(GridView grid, int position, boolean hold) {
        View picture = grid.getChildAt(position).findViewById(R.id.picture);
        long t = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        if (hold)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** "Yes" of the dialog on screen (the app puts it on the negative button), then background work. */
    static void yes() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    /** Lets background tasks finish and post their results to the main thread. */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppTestSupport.idle();
        }
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static boolean hasRecord(String md5) throws Exception {
        DbxDatastore store = DbxDatastore.openDefault(DropboxSyncHelper
                .getAccountManager(RuntimeEnvironment.getApplication()).getLinkedAccount());
        try {
            return store.getTable("fileMetaTable").query(new DbxFields().set("FileMD5", md5)).count() > 0;
        } finally {
            store.close();
        }
    }

    static boolean remoteHas(String fileName) throws Exception {
        return DbxFileSystem.forAccount(DropboxSyncHelper.getAccountManager(RuntimeEnvironment.getApplication())
                .getLinkedAccount()).exists(new DbxPath(fileName));
    }

    static File local(MediaItem item) {
        return new File(AppUtils.buildFilePath(item.getMd5(), item.getType()));
    }

    /** A tap on the first cell of the tab, then the item's screen as the system starts it. */
    private DisplayThumbnailsActivity open(GridView grid) {
        touch(grid, 0, false);
        Intent open = nextStarted();
        assertEquals(DisplayThumbnailsActivity.class.getName(), open.getComponent().getClassName());
        return AppTestSupport.open(tabs, DisplayThumbnailsActivity.class, open).get();
    }

    private static void press(DisplayThumbnailsActivity screen, int icon) {
        screen.findViewById(R.id.st_bar).findViewWithTag(icon).performClick();
    }

    @Test
    public void tapOnACellOpensTheItem() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        GridView grid = grid(tabs, 0);
        MediaItem photo = item(grid, 0);
        touch(grid, 0, false);
        Intent open = nextStarted();
        assertEquals(DisplayThumbnailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("photo", open.getStringExtra("fileCategory"));
        assertEquals(photo.getMd5(), open.getStringExtra(PrefKeys.fileMd5Key));
        AppTestSupport.open(tabs, DisplayThumbnailsActivity.class, open);
    }

    @Test
    public void aCellWithoutLocalCopyIsDownloadedAfterAskingThenOpened() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        upload(tabs);
        GridView grid = grid(tabs, 0);
        MediaItem photo = item(grid, 0);
        assertTrue(local(photo).delete());
        touch(grid, 0, false);
        yes();
        assertEquals(photo.getMd5(), MediaFileUtils.computeFileMd5(local(photo).getPath()));
        assertEquals(DisplayThumbnailsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anAudioItemGoesToAnAudioPlayer() throws Exception {
        AppTestSupport.importFromGallery(tabs, "audio", AppTestSupport.tempFile("song.mp3", "la la".getBytes()), "song");
        open(grid(tabs, 2));
        Intent player = nextStarted();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("audio/*", player.getType());
    }

    @Test
    public void expandOpensALinkPictureInAViewer() throws Exception {
        // What CaptureActivity hands the tag screen after cropping a page's picture.
        File page = jpeg("page.jpg", 0xff33cc66);
        String md5 = MediaFileUtils.computeFileMd5(page.getPath());
        File shot = new File(AppUtils.buildFilePath(md5, "jpg"));
        java.nio.file.Files.copy(page.toPath(), shot.toPath());
        Intent toTag = new Intent(RuntimeEnvironment.getApplication(), TagActivity.class)
                .putExtra(PrefKeys.fileUriKey, Uri.parse(shot.getPath())).putExtra(PrefKeys.originalFileNameKey, "")
                .putExtra(PrefKeys.originalFilePathKey, "").putExtra("subject", "A page")
                .putExtra(PrefKeys.requestCodeKey, 9999).putExtra(PrefKeys.fileSizeKey, shot.length())
                .putExtra(PrefKeys.fileMd5Key, md5).putExtra("fileCategory", "link").putExtra("url", "http://example.com/");
        Robolectric.buildActivity(TagActivity.class, toTag).setup().pause().stop().destroy();
        DisplayThumbnailsActivity screen = open(grid(tabs, 3));
        assertEquals(Uri.parse("http://example.com/"), shadowOf(screen).getNextStartedActivity().getData());
        press(screen, R.drawable.ic_action_expand);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertTrue(new File(viewer.getData().getPath()).exists());
    }

    @Test
    public void shareSendsTheFile() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        GridView grid = grid(tabs, 0);
        MediaItem photo = item(grid, 0);
        press(open(grid), R.drawable.ic_share);
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(local(photo)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void editOpensTheTagScreenForRequest9998() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        GridView grid = grid(tabs, 0);
        MediaItem photo = item(grid, 0);
        DisplayThumbnailsActivity screen = open(grid);
        press(screen, R.drawable.ic_action_content_edit_inverse);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9998, edit.requestCode);
        assertEquals(TagActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(photo.getMd5(), edit.intent.getStringExtra(PrefKeys.fileMd5Key));
    }

    @Test
    public void deletingTheLastItemRemovesRecordLocalAndRemoteFileAndCloses() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        upload(tabs);
        GridView grid = grid(tabs, 0);
        MediaItem photo = item(grid, 0);
        assertTrue(remoteHas(photo.getFileName()));
        DisplayThumbnailsActivity screen = open(grid);
        press(screen, R.drawable.ic_action_content_discard_inverse);
        yes();
        assertTrue(screen.isFinishing());
        assertFalse(hasRecord(photo.getMd5()));
        assertFalse(local(photo).exists());
        assertFalse(remoteHas(photo.getFileName()));
    }

    @Test
    public void downloadAgainFetchesAMissingLocalCopy() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        addPhoto(tabs, 0xffcc3366);
        upload(tabs);
        GridView grid = grid(tabs, 0);
        MediaItem second = item(grid, 1);
        assertTrue(local(second).delete());
        DisplayThumbnailsActivity screen = open(grid);
        // a swipe to the left pages to the next item, whose copy is missing
        View picture = screen.findViewById(R.id.imageview);
        long t = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 100, 0));
        View download = screen.findViewById(R.id.st_bar).findViewWithTag(R.drawable.ic_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        yes();
        assertEquals(second.getMd5(), MediaFileUtils.computeFileMd5(local(second).getPath()));
    }
}
