package com.dropbox.sync.android;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (libDropboxSync.so) behind NativeEnv: the environment handle and
 * its log, which goes to android.util.Log.
 */
@Implements(value = NativeEnv.class, isInAndroidSdk = false)
public class ShadowNativeEnv {
    @Implementation
    protected long nativeInit(NativeEnv.Config c) {
        return ShadowNativeLib.handle(c);
    }

    @Implementation
    protected void nativeLog(long env, int level, String tag, String text) {
        Log.println(Log.DEBUG + level, tag, text);
    }
}
