/*
 * Each value gets a new handle in ShadowNativeLib's table; a list holds the objects its atom
 * handles name, and each free drops one handle.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (libDropboxSync.so) behind NativeValue: a value handle names its
 * own copy of a String, Boolean, Long, or List of such atoms.
 */
@Implements(value = NativeValue.class, isInAndroidSdk = false)
public class ShadowNativeValue {
    @Implementation
    protected static long nativeStringValue(String value) {
        return ShadowNativeLib.handle(value);
    }

    @Implementation
    protected static long nativeStringAtom(String value) {
        return ShadowNativeLib.handle(value);
    }

    @Implementation
    protected static long nativeBooleanValue(boolean value) {
        return ShadowNativeLib.handle(value);
    }

    @Implementation
    protected static long nativeIntegerValue(long value) {
        return ShadowNativeLib.handle(value);
    }

    @Implementation
    protected static long nativeListValue(long[] atoms) {
        ArrayList<Object> list = new ArrayList<Object>();
        for (long atom : atoms) {
            list.add(ShadowNativeLib.get(atom));
        }
        return ShadowNativeLib.handle(list);
    }

    @Implementation
    protected static long nativeFreeValue(long value) {
        ShadowNativeLib.free(value);
        return 0;
    }

    @Implementation
    protected static long nativeFreeAtom(long atom) {
        ShadowNativeLib.free(atom);
        return 0;
    }
}
