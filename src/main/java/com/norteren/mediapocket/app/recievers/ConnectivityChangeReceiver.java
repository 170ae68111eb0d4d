/*
 * Reacts to connectivity-change broadcasts by deciding whether queued uploads should resume or
 * stop. When a network is reported connected and the upload_on_wifi preference is on (default
 * true), it asks the datastore for unsynced files. On Wi-Fi with pending files it either opens
 * UploadDialogActivity or starts UploadService directly, depending on ask_before_upload (default
 * true). In every other connected case with auto-upload on, it marks the shared StopState as
 * stopped and stops UploadService. With auto-upload off, or no network, it does nothing.
 */
package com.norteren.mediapocket.app.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.norteren.mediapocket.app.activity.UploadDialogActivity;
import com.norteren.mediapocket.app.datastore.DatastoreQuery;
import com.norteren.mediapocket.app.state.StopState;
import com.norteren.mediapocket.app.systemServices.DownloadService;
import com.norteren.mediapocket.app.systemServices.UploadService;
import com.norteren.mediapocket.app.utils.NetworkChecker;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private String logTag = "ConnectivityChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the connectivity action is handled; any other action delivered to this receiver has
        // no effect.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            boolean isNetworkAvailable = NetworkChecker.isConnected(activeInfo);

            if (isNetworkAvailable) {

                // Any non-Wi-Fi connection, such as mobile data, counts as not Wi-Fi, so the log
                // says disconnected even though a network is up.
                boolean isWiFi = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;

                if (isWiFi)
                    Log.i(logTag, "wifi is connected");
                else
                    Log.i(logTag, "wifi is disconnected");

                String action = intent.getAction();

                Intent uploadServiceIntent = new Intent(context, UploadService.class);
                Intent downloadServiceIntent = new Intent(context, DownloadService.class);
                Intent uploadDialogIntent = new Intent(context, UploadDialogActivity.class);

                // The dialog and the service both get the triggering action and the Wi-Fi flag
                // under the same extra keys.
                uploadDialogIntent.putExtra("broadcastAction", action);
                uploadDialogIntent.putExtra("state", isWiFi);
                // A receiver's context is not an Activity, so Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from here.
                uploadDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                uploadServiceIntent.putExtra("broadcastAction", action);
                uploadServiceIntent.putExtra("state", isWiFi);

                downloadServiceIntent.putExtra("broadcastAction", action);
                downloadServiceIntent.putExtra("download", "all");
                downloadServiceIntent.putExtra("state", isWiFi);

                // Read preferences to check if asking before upload is enabled
                String PREFS_NAME = context.getPackageName() + "_preferences";
                // The name packageName + "_preferences" is the file Android's default shared
                // preferences use, so these reads see the default preference values.
                SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                boolean askBeforeUpload = sp.getBoolean("ask_before_upload", true);

                // if automatic upload is enabled
                PREFS_NAME = context.getPackageName() + "_preferences";
                sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                boolean autoUpload = sp.getBoolean("upload_on_wifi", true);

                if (autoUpload) {
                    if (isWiFi && DatastoreQuery.hasUnsyncedFiles(context.getApplicationContext())) {
                        // resume upload
                        if (askBeforeUpload) {
                            context.startActivity(uploadDialogIntent);
                        } else {
                            context.startService(uploadServiceIntent);
                        }
                    } else {
                        // not on wifi or nothing to upload: stop upload
                        StopState stopState = StopState.getInstance(context.getApplicationContext());
                        // Setting stopped to true also makes StopState shut down the Dropbox file
                        // system before it notifies its observers.
                        stopState.setStopped(true);

                        context.stopService(uploadServiceIntent);
                    }
                }

            }// networkAvailable
        }// connectivity action
    }
}
