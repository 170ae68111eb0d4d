/*
 * Runs the first-launch flow from a clean install. startAndLink goes through linking to the tabs,
 * and the tests check what the tabs then show, that leaving the linking screen closes the app, and
 * that a later start skips linking. The first test writes records straight into the account's
 * datastore table, then unlinks and destroys the screen. The second startAndLink then links afresh
 * to an account that already holds data.
 */
package com.norteren.mediapocket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxList;
import com.dropbox.sync.android.DbxTable;
import com.norteren.mediapocket.app.activity.DropboxLinkingActivity;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A new user starts the app, links an account and lands on the tabs with what the account holds. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshInstall();
    }

    private static int gridCount(TabNavigation tabs) {
        // Counts the items the adapter holds rather than the views laid out, so the result does
        // not depend on the grid having been measured.
        return ((GridView) tabs.findViewById(R.id.gridview)).getAdapter().getCount();
    }

    @Test
    public void linkingAnAccountShowsItsSyncedFilesInTheTabs() throws Exception {
        // The account already holds a synced photo and a record whose upload never finished.
        ActivityController<TabNavigation> first = AppTestSupport.startAndLink();
        DbxAccountManager manager = DropboxSyncHelper.getAccountManager(first.get());
        DbxDatastore store = DbxDatastore.openDefault(manager.getLinkedAccount());
        DbxTable files = store.getTable("fileMetaTable");
        // The two records differ only in name, MD5 and the synced flag. The test expects only the
        // synced one in the grid.
        files.insert().set("fileName", "/a1.jpg").set("fileType", "jpg").set("FileMD5", "a1")
                .set("fileCategory", "photo").set("tagList", new DbxList()).set("synced", true);
        files.insert().set("fileName", "/b2.jpg").set("fileType", "jpg").set("FileMD5", "b2")
                .set("fileCategory", "photo").set("tagList", new DbxList()).set("synced", false);
        // Pushes the inserts to the account before the store is closed, so the relinked app can
        // read them.
        store.sync();
        store.close();
        // Unlinking and destroying the screen make the next startAndLink go through linking again,
        // as a new user would.
        manager.unlink();
        first.pause().stop().destroy();

        ActivityController<TabNavigation> tabs = AppTestSupport.startAndLink();

        assertFalse(tabs.get().isFinishing());
        assertEquals(4, tabs.get().getSupportActionBar().getTabCount());
        // 1 is the synced photo alone; the record with synced false is not shown.
        assertEquals(1, gridCount(tabs.get()));
    }

    @Test
    public void cancellingTheLinkingScreenClosesTheApp() throws Exception {
        ActivityController<TabNavigation> tabs = AppTestSupport.startApp();
        // With no linked account, the tabs screen starts the linking screen for a result. This
        // captures that request so that it can be opened and answered.
        ShadowActivity.IntentForResult toLinking = shadowOf(tabs.get()).getNextStartedActivityForResult();
        ActivityController<DropboxLinkingActivity> linking = AppTestSupport.open(tabs, DropboxLinkingActivity.class,
                toLinking.intent);
        linking.get().onBackPressed();
        // The result set by the back press is passed back to the tabs screen under the original
        // request.
        AppTestSupport.returnResult(linking, tabs, toLinking);

        assertTrue(tabs.get().isFinishing());
    }

    @Test
    public void aSecondStartGoesStraightToTheTabs() throws Exception {
        AppTestSupport.startAndLink().pause().stop().destroy();

        ActivityController<TabNavigation> tabs = AppTestSupport.startApp();

        // No start for a result means linking was skipped: the link outlived the destroyed screen.
        assertNull(shadowOf(tabs.get()).getNextStartedActivityForResult());
        assertEquals(4, tabs.get().getSupportActionBar().getTabCount());
    }
}
