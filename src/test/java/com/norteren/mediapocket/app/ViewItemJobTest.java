/*
 * Tests the item screen, DisplayThumbnailsActivity, opened by a tap on a grid cell, and the icons
 * on its status bar. Items come in through AppTestSupport helpers such as addPhoto,
 * importFromGallery and upload. The intent a tap starts is taken with nextStarted and built with
 * AppTestSupport.open, so results can flow back to TabNavigation or to the item screen. Icons are
 * found on R.id.st_bar by the drawable id used as their view tag. Checks then look at started
 * intents, the datastore record, the local copy and the account's copy.
 */
package com.norteren.mediapocket.app;

import static com.norteren.mediapocket.app.AppTestSupport.addPhoto;
import static com.norteren.mediapocket.app.AppTestSupport.grid;
import static com.norteren.mediapocket.app.AppTestSupport.hasRecord;
import static com.norteren.mediapocket.app.AppTestSupport.importFromGallery;
import static com.norteren.mediapocket.app.AppTestSupport.item;
import static com.norteren.mediapocket.app.AppTestSupport.jpeg;
import static com.norteren.mediapocket.app.AppTestSupport.local;
import static com.norteren.mediapocket.app.AppTestSupport.nextStarted;
import static com.norteren.mediapocket.app.AppTestSupport.remoteHas;
import static com.norteren.mediapocket.app.AppTestSupport.touch;
import static com.norteren.mediapocket.app.AppTestSupport.upload;
import static com.norteren.mediapocket.app.AppTestSupport.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norteren.mediapocket.app.activity.DisplayThumbnailsActivity;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.activity.TagActivity;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.state.ProgressTracker;
import com.norteren.mediapocket.app.state.UploadProgress;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A tap on a grid cell opens the item, and the status bar's icons act on it. */
@RunWith(RobolectricTestRunner.class)
public class ViewItemJobTest {
    private ActivityController<TabNavigation> tabs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshInstall();
        tabs = AppTestSupport.startAndLink();
    }

    /** A tap on the first cell of the tab, then the item's screen as the system starts it. */
    private DisplayThumbnailsActivity open(GridView grid) {
        // Touches cell 0; the next started intent must be the item screen's.
        touch(grid, 0, false);
        Intent open = nextStarted();
        assertEquals(DisplayThumbnailsActivity.class.getName(), open.getComponent().getClassName());
        // Built through AppTestSupport.open with tabs, the way the tag screen is opened in the
        // other tests.
        return AppTestSupport.open(tabs, DisplayThumbnailsActivity.class, open).get();
    }

    private static void press(DisplayThumbnailsActivity screen, int icon) {
        // Each icon carries its drawable id as its view tag; an icon not on the bar is not found,
        // and the click then throws.
        screen.findViewById(R.id.st_bar).findViewWithTag(icon).performClick();
    }

    @Test
    public void tapOnACellOpensTheItem() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        GridView grid = grid(tabs, 0);
        MediaItem photo = item(grid, 0);
        Intent open = open(grid).getIntent();
        // The open intent carries the tapped item's category and md5.
        assertEquals("photo", open.getStringExtra("fileCategory"));
        assertEquals(photo.getMd5(), open.getStringExtra(PrefKeys.fileMd5Key));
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
    public void openOnALinkOpensItsWebAddress() throws Exception {
        // What CaptureActivity hands the tag screen after cropping a page's picture.
        File page = jpeg("page.jpg", 0xff33cc66);
        String md5 = MediaFileUtils.computeFileMd5(page.getPath());
        // The capture's file is named by its md5 with jpg at the path AppUtils.buildFilePath
        // gives, so the page is copied there before tagging.
        File shot = new File(AppUtils.buildFilePath(md5, "jpg"));
        Files.copy(page.toPath(), shot.toPath());
        // Category link with a url and request code 9999; leaving the tag screen saves a link
        // record shown on tab 3.
        Intent toTag = new Intent(RuntimeEnvironment.getApplication(), TagActivity.class)
                .putExtra(PrefKeys.fileUriKey, Uri.parse(shot.getPath())).putExtra(PrefKeys.originalFileNameKey, "")
                .putExtra(PrefKeys.originalFilePathKey, "").putExtra("subject", "A page")
                .putExtra(PrefKeys.requestCodeKey, 9999).putExtra(PrefKeys.fileSizeKey, shot.length())
                .putExtra(PrefKeys.fileMd5Key, md5).putExtra("fileCategory", "link").putExtra("url", "http://example.com/");
        Robolectric.buildActivity(TagActivity.class, toTag).setup().pause().stop().destroy();
        DisplayThumbnailsActivity screen = open(grid(tabs, 3));
        // Opening a link item at once starts a view of its address, and the expand icon starts
        // another VIEW of the same address.
        assertEquals(Uri.parse("http://example.com/"), shadowOf(screen).getNextStartedActivity().getData());
        press(screen, R.drawable.ic_action_expand);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("http://example.com/"), viewer.getData());
    }

    /** Closed screens no longer hear from the transfer trackers, which outlive them. */
    @Test
    public void closedScreensStopObservingTheTrackers() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        // The observer count while the tab screen is alive; opening and destroying the item screen
        // must leave it unchanged.
        int observers = UploadProgress.getInstance().countObservers();
        touch(grid(tabs, 0), 0, false);
        AppTestSupport.open(tabs, DisplayThumbnailsActivity.class, nextStarted()).pause().stop().destroy();
        assertEquals(observers, UploadProgress.getInstance().countObservers());
        int progressObservers = ProgressTracker.getInstance().countObservers();
        // Destroying the tab screen must drop exactly its one observer from each tracker.
        tabs.destroy();
        assertEquals(observers - 1, UploadProgress.getInstance().countObservers());
        assertEquals(progressObservers - 1, ProgressTracker.getInstance().countObservers());
    }

    /** The item's screen, brought back after the account was unlinked, has nothing to show and closes. */
    @Test
    public void anItemScreenWithNoLinkedAccountCloses() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        touch(grid(tabs, 0), 0, false);
        Intent open = nextStarted();
        // The account is unlinked between the tap and the screen's creation, so create finds none
        // and the screen finishes.
        DropboxSyncHelper.getAccountManager(RuntimeEnvironment.getApplication()).getLinkedAccount().unlink();
        assertTrue(Robolectric.buildActivity(DisplayThumbnailsActivity.class, open).create().get().isFinishing());
    }

    /** Found by a search, an item whose tags are edited so that it no longer matches shows its new tags. */
    @Test
    public void editedTagsShowOnTheItemFoundBySearch() throws Exception {
        importFromGallery(tabs, "photo", jpeg("park.jpg", 0xff33cc66), "park");
        importFromGallery(tabs, "photo", jpeg("beach.jpg", 0xff3366cc), "beach");
        GridView grid = grid(tabs, 0);
        ((TextView) tabs.get().findViewById(R.id.searchEditText)).setText("beach");
        // Searching beach leaves one cell; waitUntil waits for the filter to apply.
        AppTestSupport.waitUntil(() -> grid.getCount() == 1);
        touch(grid, 0, false);
        ActivityController<DisplayThumbnailsActivity> screen = AppTestSupport.open(tabs, DisplayThumbnailsActivity.class,
                nextStarted());
        press(screen.get(), R.drawable.ic_action_content_edit_inverse);
        ShadowActivity.IntentForResult edit = shadowOf(screen.get()).getNextStartedActivityForResult();
        ActivityController<TagActivity> tags = AppTestSupport.open(screen, TagActivity.class, edit.intent);
        ListView list = (ListView) tags.get().findViewById(R.id.my_list);
        // Clicks the row labelled beach to untick it; city is added next, so the item no longer
        // matches the search.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("beach".equals(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        AppTestSupport.addTag(tags.get(), "city");
        tags.get().findViewById(R.id.closeButton).performClick();
        // Hands the tag screen's result back to the item screen under the edit request.
        AppTestSupport.returnResult(tags, screen, edit);
        // The first child of audio_area holds the tag text, and it must read [city] although the
        // search beach no longer finds the item.
        TextView shownTags = (TextView) ((ViewGroup) screen.get().findViewById(R.id.audio_area)).getChildAt(0);
        assertEquals("[city]", shownTags.getText().toString());
    }

    @Test
    public void shareSendsTheFile() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        GridView grid = grid(tabs, 0);
        MediaItem photo = item(grid, 0);
        press(open(grid), R.drawable.ic_share);
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share sends the file Uri of the item's local copy as EXTRA_STREAM.
        assertEquals(Uri.fromFile(local(photo)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void editOpensTheTagScreenForRequest9998() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        GridView grid = grid(tabs, 0);
        MediaItem photo = item(grid, 0);
        DisplayThumbnailsActivity screen = open(grid);
        press(screen, R.drawable.ic_action_content_edit_inverse);
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        // Editing uses request code 9998, while the link test in this file tags under 9999.
        assertEquals(9998, edit.requestCode);
        assertEquals(TagActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(photo.getMd5(), edit.intent.getStringExtra(PrefKeys.fileMd5Key));
    }

    @Test
    public void deletingTheLastItemRemovesRecordLocalAndRemoteFileAndCloses() throws Exception {
        addPhoto(tabs, 0xff3366cc);
        // Uploads first so the account also holds a copy for the deletion to remove.
        upload(tabs);
        GridView grid = grid(tabs, 0);
        MediaItem photo = item(grid, 0);
        assertTrue(remoteHas(photo.getFileName()));
        DisplayThumbnailsActivity screen = open(grid);
        press(screen, R.drawable.ic_action_content_discard_inverse);
        yes();
        // With its only item gone the screen closes, and the record, local copy and remote copy
        // are all gone.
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
        // Removes only the second item's local copy; its account copy remains from the upload.
        assertTrue(local(second).delete());
        DisplayThumbnailsActivity screen = open(grid);
        // a swipe to the left pages to the next item, whose copy is missing
        AppTestSupport.fling(screen.findViewById(R.id.imageview), 300, 100);
        View download = screen.findViewById(R.id.st_bar).findViewWithTag(R.drawable.ic_download);
        // The download icon is visible for the item whose local copy is missing.
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        yes();
        // Waits for the download, then the fetched copy's md5 must equal the record's md5.
        AppTestSupport.waitFetched(second);
        assertEquals(second.getMd5(), MediaFileUtils.computeFileMd5(local(second).getPath()));
    }
}
