/*
 * Drives the app's share handling end to end under Robolectric. Each test builds a send intent the
 * way another app would and runs ShareHandleActivity on it. tagAll then walks every TagActivity
 * the handler started, and tab reopens the app to count what a tab's grid lists. Shared images and
 * media-library audio go straight to tagging, while shared text goes to CaptureActivity only when
 * it holds a web address. captureSharedLink plays out the page load, the timed picture and the
 * crop result by hand. setUp starts from a fresh, linked install with an empty started-activity
 * queue, and the WebView shadow lets the capture draw under native graphics.
 */
package com.norteren.mediapocket.app;

import static com.norteren.mediapocket.app.AppTestSupport.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.norteren.mediapocket.app.activity.CaptureActivity;
import com.norteren.mediapocket.app.activity.ShareHandleActivity;
import com.norteren.mediapocket.app.activity.TagActivity;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.MediaFileUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** What other apps share is imported and tagged; a shared web address is saved as a picture of the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShareJobTest.ShadowDrawnWebView.class)
public class ShareJobTest {
    /**
     * Stands in for the web engine, which Robolectric's WebView lacks (its capturePicture answers
     * null and it is never measured): a picture of what the view draws, over the area it is shown in.
     */
    @Implements(WebView.class)
    public static class ShadowDrawnWebView extends ShadowWebView {
        /**
         * The WebView this shadow belongs to; Robolectric fills it in, and capturePicture draws
         * from it.
         */
        @RealObject
        WebView page;

        @Implementation
        protected Picture capturePicture() {
            // The size comes from the parent because the WebView itself is never measured, so the
            // page must already sit in a laid-out parent, as CaptureActivity's content child does.
            View area = (View) page.getParent();
            Picture picture = new Picture();
            // Records whatever the view draws at this moment into a canvas of the parent's width
            // and height.
            page.draw(picture.beginRecording(area.getWidth(), area.getHeight()));
            // The recording is ended before returning, so the caller gets a finished picture it
            // can draw or play back.
            picture.endRecording();
            return picture;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshInstall();
        AppTestSupport.startAndLink();
        // Empties the application's started-activity queue, so later getNextStartedActivity calls
        // see only what the test's own share starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Another app shares to ShareHandleActivity; each tag screen it opens is shown and left, which saves the record. */
    private static Activity share(Intent send) {
        // setup runs create, start and resume with the share intent; the handler must finish
        // during them, having started any follow-up screens.
        Activity handler = Robolectric.buildActivity(ShareHandleActivity.class, send).setup().get();
        assertTrue(handler.isFinishing());
        return handler;
    }

    /**
     * Loops until the queue returns null: two shared images run two tag screens, and a share that
     * starts nothing runs none. Any other activity in the queue fails the class-name check.
     */
    private static void tagAll(Activity starter) {
        Intent next;
        while ((next = shadowOf(starter).getNextStartedActivity()) != null) {
            assertEquals(TagActivity.class.getName(), next.getComponent().getClassName());
            // Pausing, stopping and destroying walks the whole way out of the tag screen, the path
            // on which leaving it saves the record.
            Robolectric.buildActivity(TagActivity.class, next).setup().pause().stop().destroy();
        }
    }

    /** The user opens the app again and picks a tab; returns its grid. */
    private static GridView tab(int index) {
        return AppTestSupport.grid(AppTestSupport.startApp(), index);
    }

    @Test
    public void sharedImageIsImportedAndListed() throws Exception {
        // A file Uri goes into EXTRA_STREAM, as a single-image share sends it.
        File photo = jpeg("beach.jpg", 0xff3366cc);
        tagAll(share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))));
        // Tab 0 is the photo tab, so it must list exactly one item whose category is photo.
        GridView pictures = tab(0);
        assertEquals(1, pictures.getAdapter().getCount());
        assertEquals("photo", ((MediaItem) pictures.getAdapter().getItem(0)).getCategory());
    }

    @Test
    public void sharedAudioFromTheMediaLibraryIsImported() throws Exception {
        // a song in the media library
        Uri media = AppTestSupport.addToMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                AppTestSupport.tempFile("song.mp3", new byte[] { 1, 2, 3, 4 }));
        // Unlike the image test, the stream here is a content Uri from the media library, not a
        // file Uri.
        tagAll(share(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, media)));
        // Tab 2 lists audio; the item's type is expected to be mp3, although only a MIME type and
        // a content Uri were sent.
        GridView audio = tab(2);
        assertEquals(1, audio.getAdapter().getCount());
        assertEquals("mp3", ((MediaItem) audio.getAdapter().getItem(0)).getType());
    }

    @Test
    public void severalSharedImagesAreEachImported() throws Exception {
        // ACTION_SEND_MULTIPLE carries its Uris as a parcelable ArrayList under EXTRA_STREAM,
        // which is why an ArrayList is built rather than a plain List.
        ArrayList<Uri> photos = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(jpeg("a.jpg", 0xffcc3333)),
                Uri.fromFile(jpeg("b.jpg", 0xff33cc33))));
        tagAll(share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos)));
        // Two images shared at once mean two tag screens in tagAll and two entries on the photo
        // tab.
        assertEquals(2, tab(0).getAdapter().getCount());
    }

    @Test
    public void sharedTextWithoutAnAddressIsIgnored() {
        Activity handler = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you at noon"));
        // Text with no address makes the handler finish without starting anything, so the queue is
        // empty.
        assertNull(shadowOf(handler).getNextStartedActivity());
    }

    /** A web address shared with some words before it: the page is captured, cropped and the crop returns OK. */
    private static CaptureActivity captureSharedLink() throws Exception {
        // The address follows other words, so the handler has to pick it out of EXTRA_TEXT; the
        // check below expects only the address as the url extra.
        Activity handler = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "News").putExtra(Intent.EXTRA_TEXT, "Read this http://example.com/news"));
        Intent toCapture = shadowOf(handler).getNextStartedActivity();
        // Clears anything else queued, so the next activity found is the crop screen that
        // CaptureActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals("http://example.com/news", toCapture.getStringExtra("url"));
        // Building the capture screen makes it load the url into the WebView that is its content
        // view's first child.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, toCapture).setup().get();
        // the page loads (WebView draws nothing here); two seconds later the code takes its picture
        WebView page = (WebView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        String loaded = shadowOf(page).getLastLoadedUrl();
        // Robolectric loads no pages, so the test calls the WebViewClient's start and finish
        // callbacks itself, with the url the view was asked to load.
        shadowOf(page).getWebViewClient().onPageStarted(page, loaded, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, loaded);
        // Three seconds of main-looper time passes the two-second delay, so the posted picture
        // step runs and starts the crop screen for a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the crop screen writes the cropped picture to its output Uri and returns OK, as android-crop does
        ShadowActivity.IntentForResult toCrop = shadowOf(capture).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Crop.getOutput reads the output Uri from the crop request; the test writes the JPEG
        // there as the crop screen would.
        Uri output = Crop.getOutput(toCrop.intent);
        // Any bitmap does as the cropped result; its JPEG bytes become the file that the rename
        // test names by its md5.
        Bitmap cropped = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with the output Uri makes CaptureActivity pass the picture on to tagging and
        // finish.
        shadowOf(capture).receiveResult(toCrop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        assertTrue(capture.isFinishing());
        return capture;
    }

    @Test
    public void sharedLinkIsSavedAsAPictureAndListed() throws Exception {
        tagAll(captureSharedLink());
        // Tab 3 lists links; the saved item keeps the address picked out of the shared text.
        GridView links = tab(3);
        assertEquals(1, links.getAdapter().getCount());
        assertEquals("http://example.com/news", ((MediaItem) links.getAdapter().getItem(0)).getUrl());
    }

    /** The tag screen gets the cropped picture under its new name, and its size. */
    @Test
    public void theCroppedPictureIsSentUnderItsNewName() throws Exception {
        // captureSharedLink leaves the tag-screen intent queued on the capture activity, so it is
        // the next one read.
        Intent toTags = shadowOf(captureSharedLink()).getNextStartedActivity();
        File sent = new File(((Uri) toTags.getParcelableExtra(PrefKeys.fileUriKey)).getPath());
        assertTrue(sent.isFile());
        // The file is renamed to its own md5 plus .jpg, so the name follows from the bytes written
        // in captureSharedLink.
        assertEquals(MediaFileUtils.computeFileMd5(sent.getPath()) + ".jpg", sent.getName());
        // The size extra must equal the renamed file's length; with 0 as the default, a missing
        // extra fails unless the file is empty.
        assertEquals(sent.length(), toTags.getLongExtra(PrefKeys.fileSizeKey, 0));
    }
}
