/*
 * Checks that a file the account still holds, but whose local copy is gone, is fetched again.
 * setUp imports an audio file, uploads it and then deletes the app's local copy. Each test then
 * asks for the file in its own way: the download-all handler, that handler followed by a thumbnail
 * request, or a tap on the item. Each test passes only if the same bytes come back at the same
 * path. The tests share the tabs controller and the expected path. The service tests start
 * DownloadService and wait for it to stop itself before they assert anything.
 */
package com.norteren.mediapocket.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.GridView;

import com.norteren.mediapocket.app.activity.DisplayThumbnailsActivity;
import com.norteren.mediapocket.app.activity.SyncStatusActivity;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.systemServices.DownloadService;
import com.norteren.mediapocket.app.utils.MediaFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** A file that is in the account but no longer on the device comes back. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    /**
     * The content is compared byte for byte with the restored file, so a download that changes the
     * content fails.
     */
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
        AppTestSupport.upload(tabs);
        // The app keeps its copy as the content's MD5 plus the original extension, so the path is
        // computed from the source file. This is the path a download must recreate.
        local = new File(MediaFileUtils.getAppDirectory(), MediaFileUtils.computeFileMd5(song.getPath()) + ".mp3");
        // This fails if the import left no copy at this path, so the later reads can only pass
        // because a download rewrote the file.
        assertTrue(local.delete());
    }

    /** TabNavigation's download-all handler (menu id 2; the menu itself offers no such entry). */
    @Test
    public void downloadAllServiceFetchesTheMissingFileAndItsNotificationOpensTheStatus() throws Exception {
        shadowOf(tabs.get()).clickMenuItem(2);
        // The click only asks for the service. Here the service is built and started, and the wait
        // ends once it has stopped itself, so the file is complete before it is read.
        ServiceController<DownloadService> download = AppTestSupport.startedService(DownloadService.class);
        AppTestSupport.waitStopped(download.get());

        assertArrayEquals(SONG, Files.readAllBytes(local.toPath()));
        // This intent is what a tap on the download notification fires. Its saved intent names the
        // screen that would open.
        PendingIntent tap = shadowOf(download.get()).getLastForegroundNotification().contentIntent;
        assertEquals(SyncStatusActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    /** Stopped, the service is destroyed as the system does: no thread it started is left running. */
    @Test
    public void theDestroyedDownloadServiceLeavesNoThreadRunning() throws Exception {
        // A snapshot of the threads alive before the download. Only threads created afterwards are
        // counted, so threads left by setUp or the runner cannot fail the test.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shadowOf(tabs.get()).clickMenuItem(2);
        ServiceController<DownloadService> download = AppTestSupport.startedService(DownloadService.class);
        AppTestSupport.waitStopped(download.get());
        // destroy() runs the service's onDestroy, as the system does after a stop. Any executor it
        // started must have ended after this call.
        download.destroy();

        // "pool-" is the name prefix given by the default thread factory of
        // java.util.concurrent.Executors, so this matches executor threads created during the
        // test. The wait is needed because pool threads exit some time after a shutdown.
        BooleanSupplier ended = () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-"));
        AppTestSupport.waitUntil(ended);
        // Asserting again makes the test fail if the wait ended with such a thread still alive.
        assertTrue(ended.getAsBoolean());
    }

    /** Download-all, then the thumbnail clean-up (menu id 3) before the first has run: the file still comes back. */
    @Test
    public void aLaterThumbnailRequestLeavesTheQueuedDownloadAllAsItWas() throws Exception {
        shadowOf(tabs.get()).clickMenuItem(2);
        shadowOf(tabs.get()).clickMenuItem(3);
        ServiceController<DownloadService> download = AppTestSupport.startedService(DownloadService.class);
        // Each click queued its own start request. The first was run above, and this passes the
        // next queued intent, the thumbnail one, as a second command with start id 2. The
        // download-all request is therefore still pending when it arrives.
        download.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        AppTestSupport.waitStopped(download.get());

        assertArrayEquals(SONG, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void openingTheItemAsksThenDownloadsAndOpensIt() throws Exception {
        // The grid of tab index 2, where the imported audio item is listed.
        GridView songs = AppTestSupport.grid(tabs, 2);
        // only what the tap on the item starts counts below
        shadowOf(tabs.get()).clearNextStartedActivities();
        // false makes this a plain tap, which opens the item rather than starting a selection.
        AppTestSupport.touch(songs, 0, false);
        // Answers the prompt to download, since the item has no local copy.
        AppTestSupport.yes();
        Intent opened = AppTestSupport.awaitStarted();

        assertArrayEquals(SONG, Files.readAllBytes(local.toPath()));
        assertEquals(DisplayThumbnailsActivity.class.getName(), opened.getComponent().getClassName());
    }
}
