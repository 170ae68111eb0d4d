package com.norteren.mediapocket.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;

import com.norteren.mediapocket.app.activity.DisplayThumbnailsActivity;
import com.norteren.mediapocket.app.activity.SyncStatusActivity;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.systemServices.DownloadService;
import com.norteren.mediapocket.app.utils.MediaFileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** [download]: a file that is in the account but no longer on the device comes back. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    private static final byte[] SONG = "song".getBytes();
    private ActivityController<TabNavigation> tabs;
    private File local;

    /** An imported audio file, uploaded from the settings screen, then its local copy deleted. */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshInstall();
        tabs = AppTestSupport.startAndLink();
        File song = AppTestSupport.tempFile("song.mp3", SONG);
        AppTestSupport.importFromGallery(tabs, "audio", song, "a");
        AppTestSupport.waitStopped(AppTestSupport.startUploadFromSettings(tabs).get());
        tabs.restart().resume();
        local = new File(MediaFileUtils.getAppDirectory(), MediaFileUtils.computeFileMd5(song.getPath()) + ".mp3");
        assertTrue(local.delete());
    }

    /** TabNavigation's download-all handler (menu id 2; the menu itself offers no such entry). */
    @Test
    public void downloadAllServiceFetchesTheMissingFileAndItsNotificationOpensTheStatus() throws Exception {
        shadowOf(tabs.get()).clickMenuItem(2);
        ServiceController<DownloadService> download = AppTestSupport.startedService(DownloadService.class);
        AppTestSupport.waitStopped(download.get());

        assertArrayEquals(SONG, Files.readAllBytes(local.toPath()));
        PendingIntent tap = shadowOf(download.get()).getLastForegroundNotification().contentIntent;
        assertEquals(SyncStatusActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void openingTheItemAsksThenDownloadsAndOpensIt() throws Exception {
        tabs.get().getSupportActionBar().selectTab(tabs.get().getSupportActionBar().getTabAt(2));
        while (shadowOf(tabs.get()).getNextStartedActivity() != null) {
            // only what opening the item starts counts below
        }
        tabs.get().openItem(0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent opened = null;
        for (int i = 0; i < 200 && opened == null; i++) {
            Thread.sleep(50);
            AppTestSupport.idle();
            opened = shadowOf(tabs.get()).getNextStartedActivity();
        }

        assertArrayEquals(SONG, Files.readAllBytes(local.toPath()));
        assertEquals(DisplayThumbnailsActivity.class.getName(), opened.getComponent().getClassName());
    }
}
