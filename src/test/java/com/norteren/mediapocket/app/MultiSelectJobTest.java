/*
 * Covers the selection mode on the photo grid. setUp adds two photos. selectBoth long-presses the
 * first to start a selection and taps the second to add it. press finds an action bar button by
 * its label and clicks it. The tests check the share intent, the download of a file missing on the
 * device, the request that opens the tag screen, the delete after confirming, and that ending the
 * mode clears the checks so a tap opens an item again.
 */
package com.norteren.mediapocket.app;

import static com.norteren.mediapocket.app.AppTestSupport.grid;
import static com.norteren.mediapocket.app.AppTestSupport.hasRecord;
import static com.norteren.mediapocket.app.AppTestSupport.item;
import static com.norteren.mediapocket.app.AppTestSupport.local;
import static com.norteren.mediapocket.app.AppTestSupport.nextStarted;
import static com.norteren.mediapocket.app.AppTestSupport.addPhoto;
import static com.norteren.mediapocket.app.AppTestSupport.remoteHas;
import static com.norteren.mediapocket.app.AppTestSupport.touch;
import static com.norteren.mediapocket.app.AppTestSupport.upload;
import static com.norteren.mediapocket.app.AppTestSupport.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.norteren.mediapocket.app.activity.DisplayThumbnailsActivity;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.activity.TagActivity;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * A long press starts a selection; the action bar shares, downloads, edits or deletes it.
 * The screen is wide enough for the bar to show its buttons without the overflow menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp")
public class MultiSelectJobTest {
    private ActivityController<TabNavigation> tabs;
    /**
     * press takes its activity from this grid, so selectBoth or the test must assign it before
     * press is called.
     */
    private GridView grid;

    /** Two photos, the first selected by a long press and the second by a tap. */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshInstall();
        tabs = AppTestSupport.startAndLink();
        addPhoto(tabs, 0xff3366cc);
        addPhoto(tabs, 0xffcc3366);
    }

    private void selectBoth() {
        grid = grid(tabs, 0);
        // The long press starts the selection. After it, a plain tap toggles an item instead of
        // opening it.
        touch(grid, 0, true);
        touch(grid, 1, false);
    }

    /** The action bar's button with this label. */
    private void press(int label) {
        Activity screen = (Activity) grid.getContext();
        ArrayList<View> found = new ArrayList<View>();
        // With the content-description flag, this also matches action buttons that show only an
        // icon and carry their title as a description. The first match is clicked, so the label
        // must be unique on the screen.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    @Test
    public void shareSendsTheSelectionAsSendMultiple() throws Exception {
        selectBoth();
        assertTrue(item(grid, 0).isChecked() && item(grid, 1).isChecked());
        // Clears earlier starts so that awaitStarted returns the share intent and nothing before
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        press(R.string.share_menu_txt);
        Intent send = AppTestSupport.awaitStarted();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first stream is the first grid item's local file, so the order follows the grid
        // positions.
        assertEquals(Uri.fromFile(local(item(grid, 0))), streams.get(0));
        assertEquals(2, streams.size());
    }

    @Test
    public void downloadFetchesWhatIsNotLocal() throws Exception {
        // Uploading first means the remote copy exists, so after the local delete only a download
        // can bring the file back.
        upload(tabs);
        grid = grid(tabs, 0);
        MediaItem first = item(grid, 0);
        assertTrue(local(first).delete());
        // Both items are selected but only the first is missing locally, so the download must skip
        // the one already present.
        selectBoth();
        press(R.string.download_txt);
        yes();
        AppTestSupport.waitFetched(first);
        // Comparing the restored file's MD5 with the item's recorded MD5 checks the content, not
        // only that a file exists.
        assertEquals(first.getMd5(), MediaFileUtils.computeFileMd5(local(first).getPath()));
    }

    @Test
    public void editOpensTheTagScreenForOneItem() {
        grid = grid(tabs, 0);
        // Only one item is selected, since edit opens the tag screen for a single item.
        touch(grid, 0, true);
        press(R.string.edit_menu_txt);
        ShadowActivity.IntentForResult edit = shadowOf((Activity) grid.getContext()).getNextStartedActivityForResult();
        assertEquals(9998, edit.requestCode);
        assertEquals(TagActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The tag screen is told which item to edit by its MD5, under the same key the other
        // screens use.
        assertEquals(item(grid, 0).getMd5(), edit.intent.getStringExtra(PrefKeys.fileMd5Key));
    }

    @Test
    public void deleteAfterConfirmRemovesRecordsLocalAndRemoteFiles() throws Exception {
        upload(tabs);
        selectBoth();
        // The items are taken before the delete, because the adapter is empty afterwards.
        MediaItem first = item(grid, 0);
        MediaItem second = item(grid, 1);
        press(R.string.delete_menu_txt);
        yes();
        assertEquals(0, grid.getAdapter().getCount());
        for (MediaItem gone : new MediaItem[] { first, second }) {
            assertFalse(hasRecord(gone.getMd5()));
            assertFalse(local(gone).exists());
            // The record and the local file are found by MD5, the remote copy by file name.
            assertFalse(remoteHas(gone.getFileName()));
        }
    }

    @Test
    public void afterDoneTheSelectionIsGoneAndATapOpensAgain() {
        selectBoth();
        TabNavigation screen = (TabNavigation) grid.getContext();
        // The framework's close button for the action mode is not in the public R class, so its id
        // is looked up by name. Clicking it ends the mode as the done button would.
        screen.getWindow().getDecorView().findViewById(
                screen.getResources().getIdentifier("action_mode_close_button", "id", "android")).performClick();
        // Lets the mode's teardown run before the checks are read.
        AppTestSupport.idle();
        assertFalse(item(grid, 0).isChecked());
        assertFalse(item(grid, 1).isChecked());
        touch(grid, 0, false);
        // With no selection left, a plain tap opens the item once more.
        assertEquals(DisplayThumbnailsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
