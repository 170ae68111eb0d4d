package com.norteren.mediapocket.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.ListView;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dropbox.client2.android.AuthActivity;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxAuthActivity;
import com.norteren.mediapocket.app.activity.DropboxLinkingActivity;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.activity.TagActivity;
import com.norteren.mediapocket.app.activity.AppSettings;
import com.norteren.mediapocket.app.systemServices.UploadService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What every app test starts from: a new install, and a user who links an account through the app's screens. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * A new install: an empty stand-in remote in a fresh folder, no statics left from the test before
     * (Robolectric keeps class statics between tests), and the manifest's normal permissions granted.
     */
    public static Application freshInstall() throws Exception {
        System.setProperty("dropbox.standin.dir", Files.createTempDirectory("standin").toString());
        setStatic(DbxAccountManager.class, "sInstance", null);
        setStatic(AuthActivity.class, "result", null);
        for (String name : new String[] { "CancelFlag", "ProgressTracker", "StopState", "TransferInfo",
                "UploadController", "UploadCounter", "UploadFinishWatcher", "UploadProgress" }) {
            setStatic(Class.forName("com.norteren.mediapocket.app.state." + name), "instance", null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return app;
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app the way the launcher does: TabNavigation, created, started and resumed. */
    public static ActivityController<TabNavigation> startApp() {
        ActivityController<TabNavigation> tabs = Robolectric.buildActivity(TabNavigation.class).setup();
        idle();
        return tabs;
    }

    /**
     * Starts the app and links an account through its screens: TabNavigation sends the unlinked user
     * to DropboxLinkingActivity, whose login button starts the link (DbxAuthActivity, then the sign-in
     * stand-in); the result goes back to the linking screen, which pulls the account's records and
     * returns its result to TabNavigation. Returns TabNavigation showing its tabs.
     */
    public static ActivityController<TabNavigation> startAndLink() throws Exception {
        ActivityController<TabNavigation> tabs = startApp();
        ShadowActivity.IntentForResult toLinking = shadowOf(tabs.get()).getNextStartedActivityForResult();
        ActivityController<DropboxLinkingActivity> linking = open(tabs, DropboxLinkingActivity.class, toLinking.intent);
        linking.get().findViewById(R.id.loginButton).performClick();
        ShadowActivity.IntentForResult toAuth = shadowOf(linking.get()).getNextStartedActivityForResult();
        ActivityController<DbxAuthActivity> dbxAuth = open(linking, DbxAuthActivity.class, toAuth.intent);
        ActivityController<AuthActivity> signIn = open(dbxAuth, AuthActivity.class,
                shadowOf(dbxAuth.get()).getNextStartedActivity());
        signIn.pause();
        dbxAuth.restart().resume();
        signIn.stop().destroy();
        idle();
        returnResult(dbxAuth, linking, toAuth);
        waitFinished(linking.get());
        returnResult(linking, tabs, toLinking);
        // The screens' starts are handled; what the test sees next is what the app starts from here.
        shadowOf(tabs.get()).clearNextStartedActivities();
        return tabs;
    }

    /**
     * Imports a file the way a user adds one from the gallery (see pickFromGallery); in the TagActivity
     * that opens, the user adds the tag and closes it; back on TabNavigation the current tab is shown again.
     */
    public static void importFromGallery(ActivityController<TabNavigation> tabs, String category, File file,
            String tag) throws Exception {
        pickFromGallery(tabs, category, file);
        tagAndClose(tabs, tag);
    }

    /**
     * Menu Add (photo 12, video 13, audio 14); the gallery (Robolectric's media provider, holding a copy
     * of file) hands back its MediaStore Uri; TabNavigation copies the file and starts TagActivity.
     */
    public static void pickFromGallery(ActivityController<TabNavigation> tabs, String category, File file)
            throws Exception {
        shadowOf(tabs.get()).clickMenuItem(category.equals("photo") ? 12 : category.equals("video") ? 13 : 14);
        ShadowActivity.IntentForResult pick = shadowOf(tabs.get()).getNextStartedActivityForResult();
        ContentResolver gallery = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        Uri picked = gallery.insert(category.equals("photo") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : category.equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor row = gallery.query(picked, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            row.moveToFirst();
            File stored = new File(row.getString(0));
            stored.getParentFile().mkdirs();
            Files.copy(file.toPath(), stored.toPath());
        }
        tabs.pause().stop();
        returnResult(tabs, pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** In the TagActivity that TabNavigation has just opened: add the tag through the new-tag dialog, close. */
    public static void tagAndClose(ActivityController<TabNavigation> tabs, String tag) {
        ShadowActivity.IntentForResult toTags = shadowOf(tabs.get()).getNextStartedActivityForResult();
        ActivityController<TagActivity> tags = open(tabs, TagActivity.class, toTags.intent);
        addTag(tags.get(), tag);
        tags.get().findViewById(R.id.closeButton).performClick();
        returnResult(tags, tabs, toTags);
    }

    /** The new-tag button, the tag typed into its dialog, and the dialog's button: the tag is added, ticked. */
    public static void addTag(TagActivity screen, String tag) {
        screen.findViewById(R.id.newButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextTag)).setText(tag);
        dialog.findViewById(R.id.button1).performClick();
    }

    /** Starts the activity that below has started, over it, as the system does. */
    static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> below, Class<T> type,
            Intent intent) {
        below.pause();
        ActivityController<T> above = Robolectric.buildActivity(type, intent).setup();
        below.stop();
        return above;
    }

    /** finished has called finish(): the result it had then goes back to caller for that request. */
    public static void returnResult(ActivityController<? extends Activity> finished,
            ActivityController<? extends Activity> caller, ShadowActivity.IntentForResult request) {
        ShadowActivity done = shadowOf(finished.get());
        int code = done.getResultCode();
        Intent data = done.getResultIntent();
        finished.pause();
        returnResult(caller, request, code, data);
        finished.stop().destroy();
        idle();
    }

    /** A result comes back to the stopped caller: it restarts, gets onActivityResult, and resumes unless it finished. */
    public static void returnResult(ActivityController<? extends Activity> caller, ShadowActivity.IntentForResult request,
            int code, Intent data) {
        caller.restart();
        shadowOf(caller.get()).receiveResult(request.intent, code, data);
        if (!caller.get().isFinishing()) {
            caller.resume();
        }
        idle();
    }

    /** Runs the main looper until the activity has finished (background tasks post their results there). */
    static void waitFinished(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file under the test's temp folder holding the given bytes. */
    static File tempFile(String name, byte[] content) throws Exception {
        File file = new File(Files.createTempDirectory("media").toFile(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Menu Settings, "start upload", Yes: the UploadService that the settings screen starts runs with
     * its start intent, as the system does. Returns it started; its worker is still busy.
     */
    public static ServiceController<UploadService> startUploadFromSettings(ActivityController<TabNavigation> tabs) {
        shadowOf(tabs.get()).clickMenuItem(6);
        ActivityController<AppSettings> settings = open(tabs, AppSettings.class, shadowOf(tabs.get()).getNextStartedActivity());
        ListView list = settings.get().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if ("pref_start_up_svc".equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return startedService(UploadService.class);
    }

    /** The service of this type that the app has asked to start, created and given that start intent. */
    public static <T extends Service> ServiceController<T> startedService(Class<T> type) {
        idle();
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildService(type, start).create().startCommand(0, 1);
    }

    /** Runs the main looper until the service has stopped itself (its worker posts results there). */
    public static void waitStopped(Service service) throws InterruptedException {
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }
}
