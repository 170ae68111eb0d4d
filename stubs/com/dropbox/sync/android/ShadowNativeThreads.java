package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (libDropboxSync.so) behind NativeThreads: the core runs one
 * worker thread per datastore manager, and it has no background work (sync() does it all).
 */
@Implements(value = NativeThreads.class, isInAndroidSdk = false)
public class ShadowNativeThreads {
    @Implementation
    protected static int nativeGetThreadCount(long runFuncs) {
        return 1;
    }
}
