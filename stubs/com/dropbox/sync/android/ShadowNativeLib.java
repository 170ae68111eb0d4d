package com.dropbox.sync.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (libDropboxSync.so) behind NativeLib. It also keeps the core's
 * handle table, shared by the other shadows of this package: a handle names a Java object.
 */
@Implements(value = NativeLib.class, isInAndroidSdk = false)
public class ShadowNativeLib {
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong NEXT = new AtomicLong();

    static long handle(Object o) {
        long h = NEXT.incrementAndGet();
        HANDLES.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long h) {
        return (T) HANDLES.get(h);
    }

    static void free(long h) {
        HANDLES.remove(h);
    }

    /** Calls a Java method the way native code does, whatever its access. */
    static Object callback(Class<?> c, Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw ShadowNativeLib.<RuntimeException>sneaky(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
