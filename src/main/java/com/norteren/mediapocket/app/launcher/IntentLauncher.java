/*
 * Builds and starts Android intents for viewing or sharing stored media items. buildIntent maps an
 * item's category to a MIME type and a file Uri for the VIEW or SEND action. From outside
 * DisplayThumbnailsActivity, a VIEW is redirected to that activity instead. launch and
 * launchWithSearch differ only in the search term they pass on. shareMultiple builds a SEND or
 * SEND_MULTIPLE intent from a list of items and prebuilt Uris, and adds their tags as text.
 */
package com.norteren.mediapocket.app.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.activity.DisplayThumbnailsActivity;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IntentLauncher {

    /**
     * The file path comes from the item's MD5 and type through AppUtils. category must be
     * non-null, because it is compared with equals in both action branches.
     */
    public static Intent buildIntent(Context context, String action, MediaItem record, String searchTerm, Activity activity) {
        String fileType = record.getType();
        String displayLabel = record.getDisplayName();
        String fileMd5 = record.getMd5();
        String fileCategory = record.getCategory();
        long dateAdded = record.getDateAdded();


        String filePath = AppUtils.buildFilePath(fileMd5, fileType);

        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);

        List tags = record.getTags();
        Intent intent = new Intent();
        intent.setAction(action);

        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (action.equals(Intent.ACTION_VIEW)) {

            // This replaces the intent with an explicit one to DisplayThumbnailsActivity. The
            // action and the file Uri are dropped, and the search term, category and MD5 are
            // carried as extras.
            if (!(activity instanceof DisplayThumbnailsActivity)) {
                intent = new Intent(context, DisplayThumbnailsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("searchTerm", searchTerm);
                intent.putExtra("fileCategory", fileCategory);
                intent.putExtra(PrefKeys.fileMd5Key, fileMd5);
            } else {
                if (fileCategory.equals("photo")) {
                    intent.setDataAndType(uri, "image/*");
                } else if (fileCategory.equals("video")) {

                    intent.setDataAndType(uri, "video/mp4");

                } else if (fileCategory.equals("audio")) {

                    intent.setDataAndType(uri, "audio/*");

                } else if (fileCategory.equals("link")) {

                    intent.setData(Uri.parse(record.getUrl()));
                }
            }


        } else if (action.equals(Intent.ACTION_SEND)) {

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (fileCategory.equals("photo") || fileCategory.equals("link")) {
                intent.setType("image/*");
            } else if (fileCategory.equals("video")) {
                intent.setType("video/mp4");
            } else if (fileCategory.equals("audio")) {
                intent.setType("audio/*");
            }
        }

        return intent;
    }

    /**
     * Reads items.get(0) first, so items and uris must both be non-empty. The MIME type and the
     * tag text come only from the first item.
     */
    private static Intent buildMultiShareIntent(Context context, List items, ArrayList uris, Activity activity) {
        MediaItem record = (MediaItem) items.get(0);
        Intent intent = new Intent();

        if (items.size() > 0) {

            String fileCategory = ((MediaItem) items.get(0)).getCategory();
            // Any category other than photo, link or audio falls through to video/mp4.
            if (fileCategory.equals("photo") || fileCategory.equals("link")) {
                intent.setType("image/*");
            } else if (fileCategory.equals("audio")) {
                intent.setType("audio/*");
            } else
                intent.setType("video/mp4");
        }

        // Two or more items send the whole Uri list with SEND_MULTIPLE. A single item sends only
        // uris.get(0) with SEND.
        if (items.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) uris.get(0));
        }


        List tags = record.getTags();

        ArrayList uniqueTagList = new ArrayList();

        // Removes duplicates while keeping first-seen order, so tags [a, b, a] become [a, b].
        for (String tag : (List<String>) tags) {
            if (uniqueTagList.indexOf(tag) < 0) {
                uniqueTagList.add(tag);
            }
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The subject is a fixed string literal rather than a value taken from the items.
        intent.putExtra(Intent.EXTRA_SUBJECT, "عنوان تجريبي");

        // The text has the form "<tags label> = [a, b]", using the list's toString.
        String text = String.format("%s = %s", context.getString(R.string.tags_txt), uniqueTagList.toString());
        intent.putExtra(Intent.EXTRA_TEXT, text);

        return intent;
    }

    /**
     * A null or empty action does nothing. getCategory is read before that check.
     */
    public static void launch(Context context, String action, MediaItem item, Activity activity) {


        String fileCategory = item.getCategory();
        if (action == null || action.equals(""))
            return;

        Intent intent = buildIntent(context, action, item, null, activity);

        // The only case where nothing is started is a photo VIEW launched from
        // DisplayThumbnailsActivity. Every other combination starts the built intent.
        if (!action.equals(Intent.ACTION_VIEW) || !fileCategory.equals("photo") || !(activity instanceof DisplayThumbnailsActivity))
            context.startActivity(intent);

    }

    /**
     * Behaves like launch, except that the search term is passed into buildIntent for the
     * DisplayThumbnailsActivity redirect.
     */
    public static void launchWithSearch(Context context, String action, MediaItem record, String searchTerm, Activity activity) {


        String fileCategory = record.getCategory();
        if (action == null || action.equals(""))
            return;

        Intent intent = buildIntent(context, action, record, searchTerm, activity);

        if (!action.equals(Intent.ACTION_VIEW) || !fileCategory.equals("photo") || !(activity instanceof DisplayThumbnailsActivity))
            context.startActivity(intent);

    }

    /**
     * Starts the intent from buildMultiShareIntent straight away, so it inherits that method's
     * need for non-empty items and uris.
     */
    public static void shareMultiple(Context context, List items, ArrayList uris, Activity activity) {

        Intent intent = buildMultiShareIntent(context, items, uris, activity);

        context.startActivity(intent);
    }
}
