/*
 * Drives the settings screen and related user flows through Robolectric controllers, each from a
 * fresh install with a linked account and the tabs open. tap picks a preference by its key. dialog
 * polls for a dialog that a background task shows, matching it by title. newPicture fakes the
 * camera's broadcast and returns any activity the receiver started, and the camera tests feed that
 * intent to CameraDialogActivity. The last two tests drag a ClickWheel on PasswordActivity with
 * synthetic touch events and read the value from its model and from the text beneath it.
 */
package com.norteren.mediapocket.app;

import static com.norteren.mediapocket.app.AppTestSupport.openSettings;
import static com.norteren.mediapocket.app.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norteren.mediapocket.app.activity.AppSettings;
import com.norteren.mediapocket.app.activity.CameraDialogActivity;
import com.norteren.mediapocket.app.activity.DropboxLinkingActivity;
import com.norteren.mediapocket.app.activity.PasswordActivity;
import com.norteren.mediapocket.app.activity.Settings_Thumbnail;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.activity.TagActivity;
import com.norteren.mediapocket.app.recievers.CameraEventReceiver;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;
import com.norteren.mediapocket.app.widgets.ClickWheel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** The settings screen, unlinking, the camera prompt and the password wheels, run the way a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * Returned by freshInstall. newPicture uses it to reach the registered receivers and the
     * recorded activity starts.
     */
    private Application app;
    private ActivityController<TabNavigation> tabs;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.freshInstall();
        tabs = AppTestSupport.startAndLink();
    }

    /** Waits for a background task to show its dialog, then returns the dialog in front. */
    private static AlertDialog dialog(String title) throws InterruptedException {
        // 200 tries with a 50 ms sleep each give about 10 s before failing. Each try idles the
        // main looper so that the posted work showing the dialog can run.
        for (int i = 0; i < 200; i++) {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // The title is matched because the latest dialog may be an earlier one that is still
            // showing.
            if (shown != null && shown.isShowing() && title.equals(shadowOf(shown).getTitle().toString()))
                return shown;
            Thread.sleep(50);
            AppTestSupport.idle();
        }
        throw new AssertionError("no dialog " + title);
    }

    /** A new picture in the media store (Robolectric's), announced as the camera does to the receiver the manifest registers. */
    private static Intent newPicture(Application app, File picture) throws Exception {
        Uri shot = AppTestSupport.addToMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        // The data and the type are both set, so the receiver sees what a camera broadcast
        // carries.
        Intent broadcast = new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(shot, "image/jpeg");
        // Robolectric keeps no data type of a manifest filter, so it matches no intent with data: the
        // broadcast is handed to the registered receiver as the system would.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = registered.getBroadcastReceiver();
            if (receiver instanceof CameraEventReceiver)
                receiver.onReceive(app, broadcast);
        }
        // null when the receiver started nothing. The prompt tests rely on this to tell whether
        // the prompt was offered.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void clearingTheCacheDeletesTheLocalFiles() throws Exception {
        // A file placed in the app directory with no record behind it. Clearing the cache must
        // remove it all the same.
        File kept = new File(MediaFileUtils.getAppDirectory(), "0123.jpg");
        Files.write(kept.toPath(), new byte[] { 1, 2, 3 });
        ActivityController<AppSettings> settings = openSettings(tabs);

        tap(settings.get(), "pref_clear_cache");
        // The negative button is the one that goes ahead here, as the file's removal below shows.
        dialog(settings.get().getString(R.string.pref_clear_cache)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The delete runs in the background, so the test waits for the file to disappear.
        AppTestSupport.waitUntil(() -> !kept.exists());

        assertFalse(kept.exists());
        // Clearing the cache leaves the account linked, unlike the unlink test below.
        assertTrue(DropboxSyncHelper.getAccountManager(tabs.get()).hasLinkedAccount());
    }

    @Test
    public void clearingTheCacheIsRefusedWhileAFileIsUnsynced() throws Exception {
        File picked = AppTestSupport.jpeg("beach.jpg", Color.RED);
        // Imported but never uploaded, so its record stays unsynced and the clear is refused.
        AppTestSupport.importFromGallery(tabs, "photo", picked, "beach");
        File copy = new File(MediaFileUtils.getAppDirectory(), MediaFileUtils.computeFileMd5(picked.getPath()) + ".jpg");
        ActivityController<AppSettings> settings = openSettings(tabs);

        tap(settings.get(), "pref_clear_cache");

        assertEquals(settings.get().getString(R.string.cannot_do_it_unsynced_files),
                shadowOf(dialog(settings.get().getString(R.string.sorry_txt))).getMessage().toString());
        assertTrue(copy.isFile());
    }

    /** With "Show thumbnails" ticked, the grid shows a picture's thumbnail in place of the photo icon. */
    @Test
    public void showingThumbnailsTakesEffectInTheGrid() throws Exception {
        AppTestSupport.importFromGallery(tabs, "photo", AppTestSupport.jpeg("beach.jpg", Color.RED), "beach");
        // 48 is the width the test expects of the plain photo icon before thumbnails are turned
        // on; 128 is the width it expects once they are.
        assertEquals(48, cellIconWidth(tabs));

        ActivityController<AppSettings> settings = openSettings(tabs);
        tap(settings.get(), "image_pref_intent");
        ActivityController<Settings_Thumbnail> thumbnails = AppTestSupport.open(settings, Settings_Thumbnail.class,
                shadowOf(settings.get()).getNextStartedActivity());
        tap(thumbnails.get(), "display_thumb");
        // The screens are unwound in the order the back stack would use, so the tabs resume after
        // the preference has been saved.
        thumbnails.pause().stop().destroy();
        settings.restart().resume().pause().stop().destroy();
        tabs.restart().resume();
        // Another tab and back: the pictures load again.
        tabs.get().getSupportActionBar().setSelectedNavigationItem(1);
        tabs.get().getSupportActionBar().setSelectedNavigationItem(0);
        // The pictures load asynchronously, so the test waits for the thumbnail to replace the
        // icon.
        AppTestSupport.waitUntil(() -> cellIconWidth(tabs) == 128);

        assertEquals(128, cellIconWidth(tabs));
    }

    /** The width of the picture in the grid's first cell. */
    private static int cellIconWidth(ActivityController<TabNavigation> tabs) {
        // Idling first lets pending adapter and layout work finish. The cast fails unless cell 0
        // holds a bitmap drawable.
        AppTestSupport.idle();
        GridView grid = (GridView) tabs.get().findViewById(R.id.gridview);
        ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.picture);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void unlinkingPushesUnlinksAndReturnsToTheLinkingScreen() throws Exception {
        File kept = new File(MediaFileUtils.getAppDirectory(), "0123.jpg");
        Files.write(kept.toPath(), new byte[] { 1, 2, 3 });
        ActivityController<AppSettings> settings = openSettings(tabs);

        tap(settings.get(), "pref_unlink_dropbox");
        dialog(settings.get().getString(R.string.pref_unlink_dropbox_title)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The settings screen finishes itself once the unlink work is done.
        AppTestSupport.waitFinished(settings.get());
        settings.pause().stop().destroy();
        // Resuming the tabs with no linked account should start the linking screen again, which
        // the last assertion checks.
        tabs.restart().resume();
        AppTestSupport.idle();

        assertFalse(DropboxSyncHelper.getAccountManager(tabs.get()).hasLinkedAccount());
        // Unlinking also removes the local files, including ones with no record.
        assertFalse(kept.exists());
        assertEquals(DropboxLinkingActivity.class.getName(),
                shadowOf(tabs.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aNewCameraPhotoIsSavedAndOpensTheTagScreen() throws Exception {
        // Turns on the camera prompt, which is off after a fresh install.
        tap(openSettings(tabs).get(), "add_from_camera");
        File photo = AppTestSupport.tempFile("IMG_0001.jpg", new byte[] { 9, 8, 7, 6 });
        // The saved copy is named by this MD5, and the tag screen receives it.
        String md5 = MediaFileUtils.computeFileMd5(photo.getPath());

        ActivityController<CameraDialogActivity> prompt = Robolectric.buildActivity(CameraDialogActivity.class,
                newPicture(app, photo)).setup();
        AppTestSupport.yes();
        Intent toTags = shadowOf(prompt.get()).getNextStartedActivity();

        assertTrue(new File(MediaFileUtils.getAppDirectory(), md5 + ".jpg").isFile());
        assertEquals(md5, toTags.getStringExtra(PrefKeys.fileMd5Key));
        assertTrue(prompt.get().isFinishing());
        // Building the tag screen from the forwarded intent shows that it accepts the intent and
        // stays open.
        ActivityController<TagActivity> tags = Robolectric.buildActivity(TagActivity.class, toTags).setup();
        assertFalse(tags.get().isFinishing());
    }

    @Test
    public void dontShowAgainStopsTheCameraPrompt() throws Exception {
        File photo = AppTestSupport.tempFile("IMG_0002.jpg", new byte[] { 5 });
        // Off until the user turns it on in the settings.
        assertNull(newPicture(app, photo));
        tap(openSettings(tabs).get(), "add_from_camera");

        ActivityController<CameraDialogActivity> prompt = Robolectric.buildActivity(CameraDialogActivity.class,
                newPicture(app, photo)).setup();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) asked.findViewById(R.id.checkbox)).performClick();
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        assertTrue(prompt.get().isFinishing());
        // The same broadcast after the opt-out starts nothing.
        assertNull(newPicture(app, photo));
    }

    /** Dragging a wheel a quarter turn around its ring turns it, and the text under it shows the new value. */
    @Test
    public void turningAWheelShowsItsValue() {
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ClickWheel wheel = (ClickWheel) screen.findViewById(R.id.wheel1);
        // Positions are fractions of the view's size, so the path holds for whatever size layout
        // gives the wheel.
        float w = wheel.getWidth(), h = wheel.getHeight();
        long t = SystemClock.uptimeMillis();
        // Relative to the centre (0.5, 0.5), the drag runs from 0.3 below it, through (0.2, 0.2),
        // to 0.3 right of it: a quarter turn from the bottom to the right.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.8f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.7f, h * 0.7f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * 0.8f, h * 0.5f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, w * 0.8f, h * 0.5f, 0));
        AppTestSupport.idle();

        String shown = ((TextView) screen.findViewById(R.id.text1)).getText().toString();
        assertNotEquals("0", shown);
        // The text under this wheel must match the model's current nick, so the view is redrawn
        // from the model.
        assertEquals(String.valueOf(wheel.getModel().getCurrentNick()), shown);
        // Another wheel's text stays at 0, so the drag turned only this wheel.
        assertEquals("0", ((TextView) screen.findViewById(R.id.text)).getText().toString());
    }

    /** A drag across the top of a wheel, 15 degrees either side, turns it 30 degrees: 8 nicks of 3.6. */
    @Test
    public void draggingAcrossTheTopOfAWheelTurnsItTheShortWay() {
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ClickWheel wheel = (ClickWheel) screen.findViewById(R.id.wheel2);
        // Records every step the model reports, to check how the turn is split into notifications.
        java.util.List<Integer> steps = new java.util.ArrayList<>();
        wheel.getModel().addListener((model, step) -> steps.add(step));
        float w = wheel.getWidth(), h = wheel.getHeight();
        // The two points lie on a circle of radius 0.4 of the size about the centre, 15 degrees
        // either side of the top: dx is 0.4 × sin 15° ≈ 0.104 and y is 0.5 − 0.4 × cos 15° ≈
        // 0.114. A straight move between them crosses the top.
        float dx = 0.4f * (float) Math.sin(Math.toRadians(15)), y = 0.5f - 0.4f * (float) Math.cos(Math.toRadians(15));
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * (0.5f - dx), h * y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * (0.5f + dx), h * y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * (0.5f + dx), h * y, 0));
        AppTestSupport.idle();

        // The whole turn arrives as one step of 8. 30 degrees divided by 3.6 is 8.33, which the
        // wheel takes as 8 whole nicks in the short direction.
        assertEquals(java.util.Arrays.asList(8), steps);
        assertEquals("8", ((TextView) screen.findViewById(R.id.text2)).getText().toString());
    }
}
