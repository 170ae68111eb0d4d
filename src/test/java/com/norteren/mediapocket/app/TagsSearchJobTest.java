/*
 * Tests tagging and search through the real screens. Files come in through AppTestSupport imports
 * and gallery picks, and the tag screen is opened from TabNavigation's request for a result.
 * Results are read back from the datastore's fileMetaTable and tags tables. The toTags field
 * carries the pending request from pickAndOpenTags to returnResult, so it must be set before a
 * test returns a tag screen's result. settle advances the main looper past the double-tap timeout,
 * so filtering and single taps take effect before assertions.
 */
package com.norteren.mediapocket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxList;
import com.dropbox.sync.android.DbxRecord;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.activity.TagActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Tag files in TagActivity, find them with TabNavigation's search box, swipe between tabs. */
@RunWith(RobolectricTestRunner.class)
public class TagsSearchJobTest {
    /**
     * The launched and linked main screen, rebuilt by setUp for each test.
     */
    private ActivityController<TabNavigation> tabs;
    /**
     * Set by pickAndOpenTags; returnResult needs it to hand TagActivity's result back to tabs
     * under the same request.
     */
    private ShadowActivity.IntentForResult toTags;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshInstall();
        tabs = AppTestSupport.startAndLink();
    }

    @Test
    public void doneSavesTheTickedTagInTheFilesRecord() throws Exception {
        // A first photo tagged Beach, so that tag is already listed on the second photo's tag
        // screen.
        AppTestSupport.importFromGallery(tabs, "photo", AppTestSupport.tempFile("a.jpg", new byte[] { 1 }), "Beach");
        ActivityController<TagActivity> tags = pickAndOpenTags("b.jpg");
        TagActivity screen = tags.get();
        // Done with nothing ticked shows a dialog instead of finishing; its neutral button just
        // dismisses it.
        screen.findViewById(R.id.closeButton).performClick();
        assertFalse("Done with no tag ticked is refused", screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ListView list = (ListView) screen.findViewById(R.id.my_list);
        // Beach is the only tag so far, so row 0 is Beach, and clicking it ticks it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        screen.findViewById(R.id.closeButton).performClick();
        AppTestSupport.returnResult(tags, tabs, toTags);
        // Both records hold Beach: the one from importFromGallery and the one just ticked.
        assertEquals("[[Beach], [Beach]]", tagsOfRecords());
        assertEquals(2, ((GridView) tabs.get().findViewById(R.id.gridview)).getCount());
    }

    @Test
    public void searchBoxFiltersTheGridByTagTheClearIconEmptiesItAndASwipeChangesTab() throws Exception {
        AppTestSupport.importFromGallery(tabs, "photo", AppTestSupport.tempFile("a.jpg", new byte[] { 1 }), "Beach");
        AppTestSupport.importFromGallery(tabs, "photo", AppTestSupport.tempFile("b.jpg", new byte[] { 2 }), "Mountain");
        TabNavigation screen = tabs.get();
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        TextView search = (TextView) screen.findViewById(R.id.searchEditText);
        // bea matches Beach and not Mountain; the grid shows the filter only after the looper
        // settles.
        search.setText("bea");
        settle();
        assertEquals(1, grid.getCount());
        assertEquals("[Beach]", ((TextView) grid.getChildAt(0).findViewById(R.id.text)).getText().toString());

        View clear = screen.findViewById(R.id.clearImageView);
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Touching the visible clear icon empties the box, and the grid lists both photos again.
        AppTestSupport.fling(clear, 5, 5);
        settle();
        assertEquals("", search.getText().toString());
        assertEquals(2, grid.getCount());

        // A sideways fling on a cell's picture moves to tab index 1; the same grid view then shows
        // that tab's files.
        AppTestSupport.fling(grid.getChildAt(0).findViewById(R.id.picture), 300, 50);
        assertEquals(1, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("the Video tab holds no file", 0, grid.getCount());
    }

    @Test
    public void deletingAFilteredTagRemovesItFromTheTagsAndTheFile() throws Exception {
        ActivityController<TagActivity> tags = pickAndOpenTags("a.jpg");
        TagActivity screen = tags.get();
        AppTestSupport.addTag(screen, "Beach");
        AppTestSupport.addTag(screen, "Mountain");
        ListView list = (ListView) screen.findViewById(R.id.my_list);
        ((EditText) screen.findViewById(R.id.searchEditText)).setText("moun");
        settle();
        assertEquals(1, list.getChildCount());
        assertEquals("Mountain", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());

        // The long click opens a list dialog whose first item deletes the tag.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        screen.findViewById(R.id.closeButton).performClick();
        AppTestSupport.returnResult(tags, tabs, toTags);
        assertEquals("[[Beach]]", tagsOfRecords());
        DbxDatastore datastore = AppTestSupport.datastore();
        // One row left in tags and none named Mountain: the deletion removes the tag itself, not
        // just its tick on the file.
        assertEquals(1, datastore.getTable("tags").query().count());
        assertEquals(0, datastore.getTable("tags").query(new DbxFields().set("tagName", "Mountain")).count());
        datastore.close();
    }

    /** Picks a new photo in TabNavigation and opens the tag screen it starts. */
    private ActivityController<TagActivity> pickAndOpenTags(String name) throws Exception {
        AppTestSupport.pickFromGallery(tabs, "photo", AppTestSupport.tempFile(name, name.getBytes()));
        // The pick starts TagActivity for a result; the request is kept in toTags for
        // returnResult.
        toTags = shadowOf(tabs.get()).getNextStartedActivityForResult();
        return AppTestSupport.open(tabs, TagActivity.class, toTags.intent);
    }

    /** Lets the screen lay out again, and a tap count as a single tap (no second tap follows). */
    private static void settle() {
        // Waits the double-tap timeout plus 50 ms, for example 300 + 50 = 350 ms with Android's
        // default timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** The tagList of every file record. */
    private static String tagsOfRecords() throws Exception {
        DbxDatastore datastore = AppTestSupport.datastore();
        List<List<String>> all = new ArrayList<>();
        // One inner list per fileMetaTable record, in query order, giving a string such as
        // [[Beach], [Beach]].
        for (Iterator<DbxRecord> records = datastore.getTable("fileMetaTable").query().iterator(); records.hasNext();) {
            DbxList tagList = records.next().getList("tagList");
            List<String> names = new ArrayList<>();
            // DbxList entries are read one by one by index.
            for (int i = 0; i < tagList.size(); i++) {
                names.add(tagList.getString(i));
            }
            all.add(names);
        }
        datastore.close();
        return all.toString();
    }
}
