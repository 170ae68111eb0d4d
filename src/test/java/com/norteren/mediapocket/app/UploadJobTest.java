/*
 * Tests the upload path against the linked account. setUp imports one audio file tagged a, and
 * some tests add a second. UploadService is started from settings, by a Wi-Fi change with the
 * dialog, or by AppTestSupport.upload, and the test waits for it to stop. syncedInAccount then
 * checks each record's synced flag against the account's file system. connect fakes a network
 * change by setting the active network and broadcasting CONNECTIVITY_ACTION. A TransferInfo
 * observer lets one test hold the service at its first file while the network changes.
 */
package com.norteren.mediapocket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxRecord;
import com.norteren.mediapocket.app.activity.SyncStatusActivity;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.activity.UploadDialogActivity;
import com.norteren.mediapocket.app.state.TransferInfo;
import com.norteren.mediapocket.app.systemServices.UploadService;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Imported files go to the account and their records say synced. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {
    /**
     * The application, kept for system services and for its started-activity and service queues.
     */
    private Application app;
    private ActivityController<TabNavigation> tabs;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.freshInstall();
        tabs = AppTestSupport.startAndLink();
        AppTestSupport.importFromGallery(tabs, "audio", AppTestSupport.tempFile("one.mp3", "one".getBytes()), "a");
    }

    /** How many records are synced, each checked against the account: synced ones are there, the others not. */
    private int syncedInAccount() throws Exception {
        // The files and the default datastore are both opened for the linked account, so the check
        // sees what the upload wrote.
        DbxAccount account = DropboxSyncHelper.getAccountManager(app).getLinkedAccount();
        DbxFileSystem files = DbxFileSystem.forAccount(account);
        DbxDatastore store = DbxDatastore.openDefault(account);
        int synced = 0;
        for (DbxRecord record : store.getTable("fileMetaTable").query(new DbxFields())) {
            boolean there = files.exists(new DbxPath(record.getString("fileName")));
            // A file uploaded but not marked, or marked but absent, fails here with its file name
            // as the message.
            assertEquals(record.getString("fileName"), record.getBoolean("synced"), there);
            synced += there ? 1 : 0;
        }
        store.close();
        return synced;
    }

    private void connect(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a connected network of the given type, for example TYPE_WIFI or TYPE_MOBILE, with
        // subtype 0 and marked available.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast reaches the app's connectivity receivers; idle then lets them run before
        // the test reads the queues.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.idle();
    }

    @Test
    public void startUploadInSettingsUploadsBothFilesAndTheNotificationShowsTheCounts() throws Exception {
        AppTestSupport.importFromGallery(tabs, "audio", AppTestSupport.tempFile("two.mp3", "two".getBytes()), "b");
        ServiceController<UploadService> upload = AppTestSupport.startUploadFromSettings(tabs);
        // The upload runs off the test thread, so the test blocks until the service has stopped
        // before it checks the account.
        AppTestSupport.waitStopped(upload.get());

        assertEquals(2, syncedInAccount());
        // The foreground notification's tap opens SyncStatusActivity; building it from the saved
        // intent shows what a tap would show.
        PendingIntent tap = shadowOf(upload.get()).getLastForegroundNotification().contentIntent;
        SyncStatusActivity status = Robolectric
                .buildActivity(SyncStatusActivity.class, shadowOf(tap).getSavedIntent()).setup().get();
        // Both counts are 2: two files counted and two succeeded.
        assertEquals("2", ((TextView) status.findViewById(R.id.fileCountTextView)).getText().toString());
        assertEquals("2", ((TextView) status.findViewById(R.id.successCountTextView)).getText().toString());
    }

    @Test
    public void onWifiWithAskBeforeUploadTheDialogAsksAndYesUploads() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi with ask-before-upload, the first thing started is the dialog, and no service
        // has started yet.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadDialogActivity.class.getName(), ask.getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());

        Robolectric.buildActivity(UploadDialogActivity.class, ask).setup();
        // Answering yes is what starts UploadService.
        AppTestSupport.yes();
        ServiceController<UploadService> upload = AppTestSupport.startedService(UploadService.class);
        AppTestSupport.waitStopped(upload.get());
        assertEquals(1, syncedInAccount());
    }

    /** The status screen, opened and turned once before an upload: one summary shows at its end. */
    @Test
    public void theStatusScreenTurnedBeforeAnUploadShowsOneSummary() throws Exception {
        ActivityController<SyncStatusActivity> status = Robolectric.buildActivity(SyncStatusActivity.class).setup();
        // recreate turns the screen once, as on rotation, before the upload; exactly one summary
        // dialog must show, not one per instance.
        status.recreate();
        AppTestSupport.upload(tabs);

        assertEquals(1, syncedInAccount());
        String summary = status.get().getString(R.string.sync_finished_txt);
        // Counts every shown AlertDialog whose title is the finished text.
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof android.app.AlertDialog
                        && summary.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle())))
                .count());
    }

    /** A second ask while the dialog is up closes at once and leaves the flag to the first: a third closes too. */
    @Test
    public void aSecondAskWhileTheDialogIsUpClosesAtOnce() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        Intent ask = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(UploadDialogActivity.class, ask).setup();
        // The same ask arrives again while the first dialog is up, and the second screen finishes
        // during setup.
        ActivityController<UploadDialogActivity> again = Robolectric.buildActivity(UploadDialogActivity.class, ask).setup();
        assertTrue(again.get().isFinishing());
        // Destroying the second screen must leave the flag held by the first, so a third ask also
        // finishes.
        again.pause().stop().destroy();
        assertTrue(Robolectric.buildActivity(UploadDialogActivity.class, ask).setup().get().isFinishing());
    }

    /** Leaving Wi-Fi while the first file starts: the upload stops, and nothing is uploaded or marked synced. */
    @Test
    public void leavingWifiStopsTheUpload() throws Exception {
        AppTestSupport.importFromGallery(tabs, "audio", AppTestSupport.tempFile("two.mp3", "two".getBytes()), "b");
        final CountDownLatch atFirstFile = new CountDownLatch(1);
        final CountDownLatch left = new CountDownLatch(1);
        // Runs on the upload's thread at the first progress update: it signals the test, then
        // holds the upload for up to ten seconds until the network has changed.
        TransferInfo.getInstance().addObserver((progress, data) -> {
            atFirstFile.countDown();
            try {
                left.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // the service is going away
            }
        });
        ServiceController<UploadService> upload = AppTestSupport.startUploadFromSettings(tabs);
        // Fails if no progress is reported within ten seconds.
        assertTrue(atFirstFile.await(10, TimeUnit.SECONDS));
        // Switching to TYPE_MOBILE means Wi-Fi is gone, and the broadcast makes the app stop the
        // service.
        connect(ConnectivityManager.TYPE_MOBILE);
        // Releases the held upload so it can see the stop and end.
        left.countDown();
        AppTestSupport.waitStopped(upload.get());

        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Zero: neither file is in the account nor marked synced.
        assertEquals(0, syncedInAccount());
    }
}
