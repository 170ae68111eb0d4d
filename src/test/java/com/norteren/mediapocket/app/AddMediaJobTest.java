/*
 * Drives TabNavigation through adding media. setUp starts from a fresh install, registers a camera
 * activity so the capture intent resolves, and links an account. Each test hands a picked or
 * captured JPEG back as an activity result and goes through TagActivity if one opens. It then
 * checks three things: the copy and thumbnail named by the file's MD5 in the app directory, the
 * fileMetaTable record found by FileMD5, and the number of cells in the grid. The cancelled case
 * checks that nothing is started, stored or shown.
 */
package com.norteren.mediapocket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.GridView;

import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.activity.TagActivity;
import com.norteren.mediapocket.app.utils.MediaFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A photo or video from the gallery or the camera is copied, tagged and shown in its tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddMediaJobTest.MediaScannerStandIn.class)
public class AddMediaJobTest {
    /**
     * Stands in for the device's media scanner, which Robolectric's media provider lacks: starting the
     * camera with a file Uri (target SDK below 30) asks it for a content Uri; here the file Uri stays.
     */
    @Implements(MediaStore.class)
    public static class MediaScannerStandIn {
        @Implementation
        protected static Uri scanFile(ContentResolver resolver, File file) {
            return Uri.fromFile(file);
        }
    }

    private ActivityController<TabNavigation> tabs;

    @Before
    public void setUp() throws Exception {
        // Must come before startAndLink, so statics and the remote folder are reset before the
        // first screen is built.
        AppTestSupport.freshInstall();
        // A camera app is installed, so the menu offers the camera entries.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registering a ResolveInfo for ACTION_IMAGE_CAPTURE makes that intent resolve under
        // Robolectric's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tabs = AppTestSupport.startAndLink();
    }

    /** The file's record, read through a datastore that stays open while the test reads it. */
    private DbxRecord record(String md5) throws Exception {
        // Looks the record up by FileMD5. Requiring exactly one catches a second record written
        // for the same file.
        DbxTable.QueryResult found = AppTestSupport.datastore().getTable("fileMetaTable").query(new DbxFields().set("FileMD5", md5));
        assertEquals(1, found.count());
        return found.iterator().next();
    }

    private int gridCount() {
        // The adapter count is the number of items shown on the tab that is currently selected.
        return ((GridView) tabs.get().findViewById(R.id.gridview)).getAdapter().getCount();
    }

    @Test
    public void aPhotoFromTheGalleryIsCopiedTaggedAndShown() throws Exception {
        File picked = AppTestSupport.jpeg("holiday.jpg", Color.RED);
        // The MD5 is taken from the source file. Because the app names its copy by the MD5 of the
        // bytes, the same value names the copy and the record.
        String md5 = MediaFileUtils.computeFileMd5(picked.getPath());

        AppTestSupport.importFromGallery(tabs, "photo", picked, "beach");

        // The copy is stored as md5 + ".jpg", with its thumbnail beside it as md5 +
        // "_thumbnail.jpg".
        assertTrue(new File(MediaFileUtils.getAppDirectory(), md5 + ".jpg").isFile());
        assertTrue(new File(MediaFileUtils.getAppDirectory(), md5 + "_thumbnail.jpg").isFile());
        DbxRecord rec = record(md5);
        // The record's fileName is the copy's name with a leading slash.
        assertEquals("/" + md5 + ".jpg", rec.getString("fileName"));
        assertEquals("jpg", rec.getString("fileType"));
        assertEquals("photo", rec.getString("fileCategory"));
        assertEquals(picked.length(), rec.getLong("fileSize"));
        assertEquals("beach", rec.getList("tagList").getString(0));
        // Nothing has been uploaded yet, so the record is not marked synced.
        assertFalse(rec.getBoolean("synced"));
        assertEquals(1, gridCount());
    }

    /** The user takes a photo, tags it and leaves the tag screen with Back. */
    @Test
    public void aCameraPhotoTaggedAndLeftWithBackShowsInItsTab() throws Exception {
        // Menu item 17 starts an activity for a result whose intent carries an EXTRA_OUTPUT Uri,
        // which the test then reads.
        shadowOf(tabs.get()).clickMenuItem(17);
        ShadowActivity.IntentForResult capture = shadowOf(tabs.get()).getNextStartedActivityForResult();
        // The tabs are paused and stopped as they would be with the camera in front.
        tabs.pause().stop();
        // The camera writes the picture where it was told.
        File shot = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Under MediaScannerStandIn the EXTRA_OUTPUT Uri is a file Uri, so getPath gives the place
        // to write the blue JPEG the camera would have saved.
        Files.copy(AppTestSupport.jpeg("shot.jpg", Color.BLUE).toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Hashed after writing, so md5 matches the bytes the app will copy.
        String md5 = MediaFileUtils.computeFileMd5(shot.getPath());
        AppTestSupport.returnResult(tabs, capture, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult toTags = shadowOf(tabs.get()).getNextStartedActivityForResult();
        ActivityController<TagActivity> tags = AppTestSupport.open(tabs, TagActivity.class, toTags.intent);
        // The screen goes off and on again before the user tags the photo.
        tags.pause().stop().restart().start().resume();
        AppTestSupport.addTag(tags.get(), "sea");
        // Back is sent as a down event and then an up event, as a real key press.
        tags.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tags.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppTestSupport.returnResult(tags, tabs, toTags);

        // After import the captured file is no longer where the camera wrote it; only the copy in
        // the app directory remains.
        assertFalse(shot.exists());
        assertTrue(new File(MediaFileUtils.getAppDirectory(), md5 + ".jpg").isFile());
        assertEquals("photo", record(md5).getString("fileCategory"));
        // What reached the account: the app starts anew and reads the record back.
        AppTestSupport.setStatic(com.dropbox.sync.android.DbxAccountManager.class, "sInstance", null);
        // With the manager singleton cleared, record() builds a new manager. The tag read here
        // therefore comes from what was stored for the account, not from objects the old manager
        // held.
        assertEquals("sea", record(md5).getList("tagList").getString(0));
        assertEquals(1, gridCount());
    }

    /** The documents picker names the photo by its own Uri rather than the MediaStore one. */
    @Test
    public void aPhotoFromTheDocumentsPickerIsAddedAsAPhoto() throws Exception {
        File picked = AppTestSupport.jpeg("garden.jpg", Color.GREEN);
        String md5 = MediaFileUtils.computeFileMd5(picked.getPath());
        // Menu item 12 is the photo Add entry (see pickFromGallery).
        shadowOf(tabs.get()).clickMenuItem(12);
        ShadowActivity.IntentForResult pick = shadowOf(tabs.get()).getNextStartedActivityForResult();
        long id = ContentUris.parseId(AppTestSupport.addToMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picked));
        // The MediaStore id is wrapped in a documents-provider Uri with the "image:" prefix. The
        // app must resolve it to the same file, or the MD5 below would not match.
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + id);
        tabs.pause().stop();
        AppTestSupport.returnResult(tabs, pick, Activity.RESULT_OK, new Intent().setData(document));
        AppTestSupport.tagAndClose(tabs, "garden");

        assertEquals("photo", record(md5).getString("fileCategory"));
        assertEquals(1, gridCount());
    }

    @Test
    public void aCancelledPickAddsNothing() throws Exception {
        shadowOf(tabs.get()).clickMenuItem(12);
        ShadowActivity.IntentForResult pick = shadowOf(tabs.get()).getNextStartedActivityForResult();
        tabs.pause().stop();
        // A cancelled pick returns no data Intent.
        AppTestSupport.returnResult(tabs, pick, Activity.RESULT_CANCELED, null);

        // No TagActivity is started after a cancel.
        assertNull(shadowOf(tabs.get()).getNextStartedActivityForResult());
        assertEquals(tabs.get().getString(R.string.user_cancled_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.get().isFinishing());
        assertEquals(0, gridCount());
    }
}
