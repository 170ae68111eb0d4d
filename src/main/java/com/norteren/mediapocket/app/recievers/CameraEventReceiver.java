package com.norteren.mediapocket.app.recievers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.norteren.mediapocket.app.activity.CameraDialogActivity;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.File;

/**
 * if show dialog from camera is enabled in settings, show the dialog to add the
 * recently taken image to the upload queue
 */
public class CameraEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // get the file URI
        ContentResolver cr = context.getContentResolver();
        // Only the first row of the query on the intent's URI is read. Its DATA column gives the
        // image's path on disk.
        Cursor cursor = cr.query(intent.getData(), null, null, null, null);
        cursor.moveToFirst();

        String pathName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        cursor.close();
        File file = new File(pathName);

        // start the dialog activity to let user select what to do
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setClass(context, CameraDialogActivity.class);
        // The dialog receives the image as a file URI built from that path, under
        // PrefKeys.fileUriKey.
        i.putExtra(PrefKeys.fileUriKey, Uri.fromFile(file));
        // A receiver's context has no task of its own, so NEW_TASK is needed to start an activity
        // from it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Read preferences to check if show dialog option is enabled
        String PREFS_NAME = context.getPackageName() + "_preferences";
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The dialog stays off unless "add_from_camera" has been enabled. The query and intent are
        // done either way.
        boolean showDialog = sp.getBoolean("add_from_camera", false);

        if (showDialog)
            context.startActivity(i);
    }

}
