package com.dropbox.sync.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.UUID;

/**
 * Android helpers of the sync layer.
 */
class CoreAndroidUtil {
    private static final String DEVICE_PREFS_NAME = "dropbox-device";
    private static final String DEVICE_ID_KEY = "device_id";

    /**
     * User listeners always run on the main thread, never on the caller's.
     */
    static void postUserCallback(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    static String getSystemModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * A random id made on first use and kept in the app's preferences.
     */
    static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }

    /**
     * Ends the app on an error the layer cannot go on from: thrown as SyncApiFatal, which the
     * thread's uncaught-exception handler turns into a crash. With killNow the process is killed
     * at once.
     */
    static void exitOnFatalError(String msg, Throwable t, boolean killNow) {
        if (killNow) {
            Process.killProcess(Process.myPid());
        }
        throw new DbxException.SyncApiFatal(msg, t);
    }
}
