/*
 * Robolectric helpers shared by the app tests, built on ActivityController. open puts a new
 * activity over a paused one and then stops the one below. The two returnResult overloads carry a
 * finished activity's result back to its stopped caller, so chaining them replays the order in
 * which Android moves between screens. The larger helpers (startAndLink, importFromGallery,
 * tagAndClose, startUploadFromSettings) are made of these steps plus menu and button clicks.
 * waitUntil polls the main looper, letting tests wait for background work that posts its results
 * there.
 */
package com.norteren.mediapocket.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dropbox.client2.android.AuthActivity;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxAuthActivity;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.norteren.mediapocket.app.activity.DropboxLinkingActivity;
import com.norteren.mediapocket.app.activity.TabNavigation;
import com.norteren.mediapocket.app.activity.TagActivity;
import com.norteren.mediapocket.app.activity.AppSettings;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.systemServices.UploadService;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;
import com.norteren.mediapocket.app.utils.MediaFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** What every app test starts from: a new install, and a user who links an account through the app's screens. */
public final class AppTestSupport {
    /**
     * Private so the class is only used through its static helpers.
     */
    private AppTestSupport() {
    }

    /**
     * A new install: an empty stand-in remote in a fresh folder, no statics left from the test before
     * (Robolectric keeps class statics between tests), and the manifest's normal permissions granted.
     */
    public static Application freshInstall() throws Exception {
        // A new temp directory on every call. The property is process-wide, so it has to be set
        // before the account manager below is built again.
        System.setProperty("dropbox.standin.dir", Files.createTempDirectory("standin").toString());
        // With the singleton cleared, the next manager is built afresh and reads the new remote
        // directory.
        setStatic(DbxAccountManager.class, "sInstance", null);
        setStatic(AuthActivity.class, "result", null);
        // Each named class in the state package must have a static field called instance. A wrong
        // name makes Class.forName or getDeclaredField throw, failing setup at once.
        for (String name : new String[] { "CancelFlag", "ProgressTracker", "StopState", "TransferInfo",
                "UploadController", "UploadCounter", "UploadFinishWatcher", "UploadProgress" }) {
            setStatic(Class.forName("com.norteren.mediapocket.app.state." + name), "instance", null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return app;
    }

    /**
     * field.set(null, ...) works only on a static field. setAccessible lets a private field be
     * written, but a static final field still throws IllegalAccessException.
     */
    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app the way the launcher does: TabNavigation, created, started and resumed. */
    public static ActivityController<TabNavigation> startApp() {
        // setup() runs create, start, postCreate and resume and makes the window visible. idle
        // then runs what those callbacks posted.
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
        // The IntentForResult is kept because its request code is needed later to route the
        // linking screen's result back to TabNavigation.
        ShadowActivity.IntentForResult toLinking = shadowOf(tabs.get()).getNextStartedActivityForResult();
        ActivityController<DropboxLinkingActivity> linking = open(tabs, DropboxLinkingActivity.class, toLinking.intent);
        linking.get().findViewById(R.id.loginButton).performClick();
        ShadowActivity.IntentForResult toAuth = shadowOf(linking.get()).getNextStartedActivityForResult();
        ActivityController<DbxAuthActivity> dbxAuth = open(linking, DbxAuthActivity.class, toAuth.intent);
        ActivityController<AuthActivity> signIn = open(dbxAuth, AuthActivity.class,
                shadowOf(dbxAuth.get()).getNextStartedActivity());
        // The order Android uses when a screen returns: the sign-in screen pauses, DbxAuthActivity
        // restarts and resumes, and only then is the sign-in screen stopped and destroyed.
        signIn.pause();
        dbxAuth.restart().resume();
        signIn.stop().destroy();
        idle();
        // DbxAuthActivity's result goes to the linking screen under the request it was started
        // with.
        returnResult(dbxAuth, linking, toAuth);
        // The linking screen finishes only after its background work posts back, so the main
        // looper is polled until isFinishing is true.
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
        // Maps the category to a menu id: "photo" gives 12, "video" gives 13, and any other value
        // gives 14.
        shadowOf(tabs.get()).clickMenuItem(category.equals("photo") ? 12 : category.equals("video") ? 13 : 14);
        ShadowActivity.IntentForResult pick = shadowOf(tabs.get()).getNextStartedActivityForResult();
        // The same three-way choice picks the MediaStore collection, so an unknown category is
        // treated as audio here too.
        Uri picked = addToMediaStore(category.equals("photo") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : category.equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file);
        // Paused and stopped as they would be while the picker is in front; returnResult then
        // restarts them.
        tabs.pause().stop();
        returnResult(tabs, pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** A copy of file in this collection of Robolectric's media provider, which keeps each item as a file; its Uri. */
    static Uri addToMediaStore(Uri collection, File file) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // Only DISPLAY_NAME is given. The provider fills in the DATA path, which is read back and
        // used as the place to copy the file.
        Uri item = resolver.insert(collection, values);
        try (Cursor row = resolver.query(item, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            // A Uri that named no row would fail at getString.
            row.moveToFirst();
            File stored = new File(row.getString(0));
            // Creates the provider's directory in case it does not exist yet, since Files.copy
            // does not create parents.
            stored.getParentFile().mkdirs();
            Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return item;
    }

    /** In the TagActivity that TabNavigation has just opened: add the tag through the new-tag dialog, close. */
    public static void tagAndClose(ActivityController<TabNavigation> tabs, String tag) {
        // Must be the TagActivity request TabNavigation just started. If nothing was started,
        // toTags is null and the next line throws NullPointerException.
        ShadowActivity.IntentForResult toTags = shadowOf(tabs.get()).getNextStartedActivityForResult();
        ActivityController<TagActivity> tags = open(tabs, TagActivity.class, toTags.intent);
        addTag(tags.get(), tag);
        // The close button finishes TagActivity with the result that returnResult then hands back.
        tags.get().findViewById(R.id.closeButton).performClick();
        returnResult(tags, tabs, toTags);
    }

    /** The new-tag button, the tag typed into its dialog, and the dialog's button: the tag is added, ticked. */
    public static void addTag(TagActivity screen, String tag) {
        screen.findViewById(R.id.newButton).performClick();
        // The dialog the new-tag button has just shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextTag)).setText(tag);
        // The dialog's button1 confirms the tag typed into editTextTag.
        dialog.findViewById(R.id.button1).performClick();
    }

    /** Starts the activity that below has started, over it, as the system does. */
    static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> below, Class<T> type,
            Intent intent) {
        // below pauses, the new activity is set up, and only then does below stop; this is the
        // order of an Android activity start.
        below.pause();
        ActivityController<T> above = Robolectric.buildActivity(type, intent).setup();
        below.stop();
        return above;
    }

    /** finished has called finish(): the result it had then goes back to caller for that request. */
    public static void returnResult(ActivityController<? extends Activity> finished,
            ActivityController<? extends Activity> caller, ShadowActivity.IntentForResult request) {
        ShadowActivity done = shadowOf(finished.get());
        // Code and data are read before the finished activity is torn down.
        int code = done.getResultCode();
        Intent data = done.getResultIntent();
        // The finished activity pauses first, the caller then receives the result and resumes, and
        // the finished one is stopped and destroyed last.
        finished.pause();
        returnResult(caller, request, code, data);
        finished.stop().destroy();
        idle();
    }

    /** A result comes back to the stopped caller: it restarts, gets onActivityResult, and resumes unless it finished. */
    public static void returnResult(ActivityController<? extends Activity> caller, ShadowActivity.IntentForResult request,
            int code, Intent data) {
        // Restarted before receiveResult, since onActivityResult comes after onRestart and onStart
        // and before onResume.
        caller.restart();
        shadowOf(caller.get()).receiveResult(request.intent, code, data);
        // A caller that called finish() in onActivityResult is left unresumed, as Android would
        // leave it.
        if (!caller.get().isFinishing()) {
            caller.resume();
        }
        idle();
    }

    /** Runs the main looper, where background work posts its results, until done holds (10 s at most). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s. Sleeping lets background threads run and idle
        // runs what they posted. When time runs out the method returns silently, and the caller's
        // next assertion reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static void waitFinished(Activity activity) throws InterruptedException {
        waitUntil(activity::isFinishing);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file under the test's temp folder holding the given bytes. */
    static File tempFile(String name, byte[] content) throws Exception {
        // A new directory per call, so two files with the same name do not overwrite each other.
        File file = new File(Files.createTempDirectory("media").toFile(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Menu Settings, "start upload", Yes: the UploadService that the settings screen starts runs with
     * its start intent, as the system does. Returns it started; its worker is still busy.
     */
    public static ServiceController<UploadService> startUploadFromSettings(ActivityController<TabNavigation> tabs) {
        // The settings screen is opened over the tabs, the row is tapped, and Yes is pressed on
        // the dialog that follows.
        tap(openSettings(tabs).get(), "pref_start_up_svc");
        yes();
        return startedService(UploadService.class);
    }

    /** The menu "Menu" > "Settings" of the tabs, then the settings screen in front. */
    static ActivityController<AppSettings> openSettings(ActivityController<TabNavigation> tabs) {
        // clickMenuItem returns whether the menu handled item 6. assertTrue fails fast if it did
        // not.
        assertTrue(shadowOf(tabs.get()).clickMenuItem(6));
        return open(tabs, AppSettings.class, shadowOf(tabs.get()).getNextStartedActivity());
    }

    /** A tap on the row of the preference with this key. */
    static void tap(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        // Searches the list rows for a Preference with this key; if no row has it, the
        // AssertionError below is thrown.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The service of this type that the app has asked to start, created and given that start intent. */
    public static <T extends Service> ServiceController<T> startedService(Class<T> type) {
        idle();
        Intent start;
        // Drains started-service intents until one names this service class. If the queue runs out
        // first, start is null and the loop throws NullPointerException.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(type.getName()));
        // The service is created and handed the found intent with flags 0 and start id 1.
        return Robolectric.buildService(type, start).create().startCommand(0, 1);
    }

    /** Runs the main looper until the service has stopped itself (its worker posts results there). */
    public static void waitStopped(Service service) throws InterruptedException {
        // isStoppedBySelf becomes true once the service has called stopSelf.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        idle();
    }

    /** A JPEG picture of one colour, as a file under the test's temp folder. */
    static File jpeg(String name, int color) throws Exception {
        // A 40×30 bitmap filled with one colour and compressed as JPEG at quality 90. Each colour
        // gives its own bytes, so tests can add files that differ.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return tempFile(name, out.toByteArray());
    }

    static void addPhoto(ActivityController<TabNavigation> tabs, int color) throws Exception {
        // Always named photo.jpg and tagged "beach". tempFile gives each call its own directory,
        // so the same name does not clash.
        importFromGallery(tabs, "photo", jpeg("photo.jpg", color), "beach");
    }

    /** The settings' upload button sends every unsynced file to the account; then back to the tabs. */
    static void upload(ActivityController<TabNavigation> tabs) throws Exception {
        // The settings screen was opened over the tabs and stopped them, so once the service stops
        // the tabs are restarted and resumed.
        waitStopped(startUploadFromSettings(tabs).get());
        tabs.restart().resume();
        idle();
    }

    /** The tab picked on TabNavigation; returns its grid. */
    static GridView grid(ActivityController<TabNavigation> tabs, int tab) {
        // Selecting the navigation item runs the tab-change listener, and idle lets the grid for
        // that tab be rebuilt.
        tabs.get().getSupportActionBar().setSelectedNavigationItem(tab);
        idle();
        return (GridView) tabs.get().findViewById(R.id.gridview);
    }

    static MediaItem item(GridView grid, int position) {
        return (MediaItem) grid.getAdapter().getItem(position);
    }

    /** A finger on the cell's picture: a tap, or held for a long press. */
    static void touch(GridView grid, int position, boolean hold) {
        // The touch goes to the cell's picture view, at (5, 5) inside it.
        View picture = grid.getChildAt(position).findViewById(R.id.picture);
        long t = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding for one second of looper time passes the long-press timeout, so the press counts
        // as long. Without hold, the up event follows at once and the touch is a tap.
        if (hold)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Another second of looper time runs click handling that is posted or delayed after the up
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A quick fling from x to the left on the view, or a tap when x is small. */
    static void fling(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move and up points shrink x in two steps within 40 ms. For example x = 300 moves
        // through 200 to 50, a fast 250 px leftward fling. For x = 12 the path 12 → 8 → 2 covers
        // only 10 px, which counts as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x * 2 / 3, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x / 6, y, 0));
        idle();
    }

    /** "Yes" of the dialog on screen (the app puts it on the negative button). */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs what the button click posted before the test goes on.
        idle();
    }

    static Intent nextStarted() {
        // Pops the next activity started through the application's queue, where starts from any
        // context are recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until the app has started an activity (background work starts it there); returns it. */
    static Intent awaitStarted() throws InterruptedException {
        // peek does not remove the intent, so nextStarted then takes that same one.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /** The linked account's default datastore, opened. */
    static DbxDatastore datastore() throws Exception {
        // Opens a new datastore on every call. The caller must close it; hasRecord does so itself.
        return DbxDatastore.openDefault(
                DropboxSyncHelper.getAccountManager(RuntimeEnvironment.getApplication()).getLinkedAccount());
    }

    static boolean hasRecord(String md5) throws Exception {
        DbxDatastore store = datastore();
        // The finally block closes the store even when the query throws.
        try {
            return store.getTable("fileMetaTable").query(new DbxFields().set("FileMD5", md5)).count() > 0;
        } finally {
            store.close();
        }
    }

    static boolean remoteHas(String fileName) throws Exception {
        // The path is built from fileName as given, with no root prefix added here.
        return DbxFileSystem.forAccount(DropboxSyncHelper.getAccountManager(RuntimeEnvironment.getApplication())
                .getLinkedAccount()).exists(new DbxPath(fileName));
    }

    static File local(MediaItem item) {
        // The local copy's path comes from the item's MD5 and type, the same values the app uses
        // to name the file.
        return new File(AppUtils.buildFilePath(item.getMd5(), item.getType()));
    }

    /** Runs the main looper until the item's local copy holds what its record names (10 s at most). */
    static void waitFetched(MediaItem item) throws InterruptedException {
        // The copy is complete once its bytes hash to the MD5 in the item's record; until then the
        // loop keeps polling.
        waitUntil(() -> item.getMd5().equals(MediaFileUtils.computeFileMd5(local(item).getPath())));
    }
}
