/*
 * Drives the account manager, datastore and file system of com.dropbox.sync.android under
 * Robolectric. setUp gives each test an empty remote folder and a newly built manager. link and
 * finishLink play the sign-in screens by hand and return DbxAuthActivity's result code. The tests
 * cover linking again after unlink, two link flows running at once, concurrent DbxFields.equals, a
 * datastore round trip across relinking, and a file written and read back.
 */
package com.dropbox.sync;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dropbox.client2.android.AuthActivity;
import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxAuthActivity;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxList;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The com.dropbox.sync.android layer over its stand-ins, called the way the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SyncLayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DbxAccountManager manager;

    @Before
    public void setUp() throws Exception {
        // A new folder per test, set before the manager below is built, keeps one test's remote
        // records from showing in the next.
        System.setProperty("dropbox.standin.dir", tmp.newFolder("remote").getPath());
        // Each test starts like a new process, without the manager of the one before.
        Field instance = DbxAccountManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Grants the network permissions the app's manifest asks for, as an installed app would
        // have them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        manager = DbxAccountManager.getInstance(app, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
    }

    /** startLink from an activity, then what Android does: DbxAuthActivity, AuthActivity and back. */
    private int link() {
        // A plain Activity, created, started and resumed, acts as the caller. Robolectric records
        // the activity that startLink starts for a result from it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        manager.startLink(caller, 7);
        // The recorded intent is launched by hand, standing in for the system starting
        // DbxAuthActivity.
        return finishLink(shadowOf(caller).getNextStartedActivityForResult().intent);
    }

    private int finishLink(Intent dbxAuthIntent) {
        ActivityController<DbxAuthActivity> dbxAuth = Robolectric.buildActivity(DbxAuthActivity.class,
                dbxAuthIntent).setup();
        // DbxAuthActivity starts the sign-in screen with a plain startActivity, so its intent is
        // taken with getNextStartedActivity.
        Robolectric.buildActivity(AuthActivity.class, shadowOf(dbxAuth.get()).getNextStartedActivity()).setup();
        // Pausing and resuming DbxAuthActivity is the return from the sign-in screen. The looper
        // idle then runs what that return posted before the result code is read.
        dbxAuth.pause().resume();
        shadowOf(getMainLooper()).idle();
        return shadowOf(dbxAuth.get()).getResultCode();
    }

    @Test
    public void startLinkLinksTheSameUserAgainAfterUnlink() {
        // A successful link reports RESULT_OK through DbxAuthActivity.
        assertEquals(Activity.RESULT_OK, link());
        assertTrue(manager.hasLinkedAccount());
        String uid = manager.getLinkedAccount().getUserId();
        manager.unlink();
        assertFalse(manager.hasLinkedAccount());
        assertEquals(Activity.RESULT_OK, link());
        // The account survives unlink in the remote folder, so linking again gives the same user
        // id.
        assertEquals(uid, manager.getLinkedAccount().getUserId());
    }

    @Test
    public void linkStartedTwiceKeepsTheFirstLinkedAccount() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        manager.startLink(caller, 7);
        // Two link flows are started before either finishes. Robolectric queues both intents, and
        // the second is taken first here so the first can be finished before it.
        manager.startLink(caller, 7);
        Intent second = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(Activity.RESULT_OK, finishLink(shadowOf(caller).getNextStartedActivityForResult().intent));
        DbxAccount account = manager.getLinkedAccount();
        assertEquals(Activity.RESULT_OK, finishLink(second));
        assertTrue(manager.hasLinkedAccount());
        // Finishing the second flow must not replace the account object: assertSame checks
        // identity, not equality. The account must also still be linked.
        assertSame(account, manager.getLinkedAccount());
        assertTrue(account.isLinked());
    }

    @Test
    public void fieldsComparedBothWaysAtOnceDoNotDeadlock() throws Exception {
        final DbxFields a = new DbxFields().set("fileName", "a.jpg");
        final DbxFields b = new DbxFields().set("fileName", "a.jpg");
        // One thread compares a to b while the other compares b to a. An equals that locked both
        // objects in the opposite order could deadlock here.
        Thread[] threads = {
            new Thread(() -> { for (int i = 0; i < 200000; i++) a.equals(b); }),
            new Thread(() -> { for (int i = 0; i < 200000; i++) b.equals(a); }) };
        for (Thread t : threads) {
            // Daemon threads, so a stuck pair does not keep the JVM alive after the test fails.
            t.setDaemon(true);
            t.start();
        }
        for (Thread t : threads) {
            // Each thread gets up to 10 s. A thread still alive after that counts as a deadlock.
            t.join(10000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void insertedRecordIsFoundByFieldAfterRelinking() throws Exception {
        link();
        DbxDatastore store = DbxDatastore.openDefault(manager.getLinkedAccount());
        DbxTable table = store.getTable("fileMetaTable");
        DbxList tags = new DbxList();
        tags.add("beach");
        tags.add("sea");
        // a.jpg is synced and b.jpg is not, so the later query on synced == true must match
        // exactly one record.
        table.insert().set("fileName", "a.jpg").set("synced", true).set("fileSize", 12L).set("tagList", tags);
        table.insert().set("fileName", "b.jpg").set("synced", false);
        // The inserts are pending outgoing changes until sync() sends them, which the next
        // assertion checks.
        assertTrue(store.getSyncStatus().hasOutgoing);
        store.sync();
        assertFalse(store.getSyncStatus().hasOutgoing);
        store.close();
        // Closing, unlinking and linking again means the query below runs on a new datastore
        // opened for the relinked account.
        manager.unlink();
        link();

        store = DbxDatastore.openDefault(manager.getLinkedAccount());
        DbxTable.QueryResult found = store.getTable("fileMetaTable").query(new DbxFields().set("synced", true));
        // Only a.jpg matches, so the count is 1. A duplicate record or a lost synced flag would
        // change it.
        assertEquals(1, found.count());
        DbxRecord record = found.iterator().next();
        assertEquals("a.jpg", record.getString("fileName"));
        assertEquals(12L, record.getLong("fileSize"));
        // List order is kept: "beach" went in first, so index 1 holds "sea".
        assertEquals("sea", record.getList("tagList").getString(1));
        store.close();
    }

    @Test
    public void writtenFileReadsBackThroughOpen() throws Exception {
        link();
        File photo = tmp.newFile("photo.jpg");
        Files.write(photo.toPath(), "pixels".getBytes("UTF-8"));
        DbxFileSystem fs = DbxFileSystem.forAccount(manager.getLinkedAccount());
        DbxPath path = new DbxPath(DbxPath.ROOT, photo.getName());

        DbxFile file = fs.create(path);
        file.writeFromExistingFile(photo, false);
        fs.syncNowAndWait();
        // A one-element array so the anonymous listener can increment a count the test then reads.
        final int[] heard = new int[1];
        file.addListener(new DbxFile.Listener() {
            @Override
            public void onFileChange(DbxFile f) {
                heard[0]++;
            }
        });
        // Listener callbacks are posted to the main looper, so the count is read only after idling
        // it. The test expects exactly one change.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, heard[0]);
        assertEquals(-1, file.getSyncStatus().bytesTransferred);
        file.close();

        assertTrue(fs.exists(path));
        // A fresh open after close must read back the same bytes that writeFromExistingFile took
        // from the temp file.
        DbxFile back = fs.open(path);
        assertEquals("pixels", back.readString());
        back.close();
    }
}
