package com.dropbox.sync.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (libDropboxSync.so) behind NativeEnv: the environment handle. Its
 * log keeps nothing: CoreLogger has already written each line to android.util.Log.
 */
@Implements(value = NativeEnv.class, isInAndroidSdk = false)
public class ShadowNativeEnv {
    @Implementation
    protected long nativeInit(NativeEnv.Config c) {
        return ShadowNativeLib.handle(c);
    }

    @Implementation
    protected void nativeFree(long handle) {
        ShadowNativeLib.free(handle);
    }
}
