package com.dropbox.sync.android;

import java.io.File;

/**
 * Interface to JNI functions for libDropboxSync.so.
 */
class NativeLib {
    private static final String TAG = NativeLib.class.getName();

    /**
     * Guards the one-time loading of the native library.
     */
    private static final Object sLoadLock = new Object();
    private static boolean sLoaded = false;

    /**
     * Loads the library at most once per process and is safe to call from any thread. If
     * loadLibrary fails but nativeLibIsLoaded() can still be called, the library counts as already
     * loaded. If that call cannot be linked either, the original error is rethrown.
     */
    public static void ensureLoaded() {
        synchronized (sLoadLock) {
            if (!sLoaded) {
                try {
                    System.loadLibrary("DropboxSync");
                }
                catch (UnsatisfiedLinkError ule) {
                    // The library may already be loaded; only rethrow if it isn't.
                    try {
                        CoreAssert.isTrue(nativeLibIsLoaded());
                    }
                    catch (UnsatisfiedLinkError ule2) {
                        throw ule;
                    }
                }
                // Reached only without a rethrow. After a failure the flag stays false, so the
                // next call tries again.
                sLoaded = true;
            }
        }
    }

    private static final NativeLib sInstance;
    /*
     * Java keepalives for JNI structure when there are no external references
     */
    private final NativeHttp mHttpKeepalive;
    private final NativeException mExceptionKeepAlive;
    private File mTempDir = null;
    static {
        // Load the library, if we haven't already
        ensureLoaded();
        // Native initialization
        nativeClassInit();
        // Created after nativeClassInit. The instance is never replaced, so the keepalive objects
        // it holds stay reachable for the life of the class.
        sInstance = new NativeLib();
    }

    /*
     * Private constructor; callers should use getInstance().
     */
    private NativeLib() {
        // Placeholder instances whose only purpose is to stay referenced from Java.
        mHttpKeepalive = new NativeHttp();
        mExceptionKeepAlive = new NativeException();
    }

    public static NativeLib getInstance() {
        return sInstance;
    }

    /*
     * Temp directory, also passed to the native setup
     */
    public File getTempDir() {
        return mTempDir;
    }
    public void setTempDir(File tempDir) throws NativeException {
        // Native setup runs before the field changes. If it throws, mTempDir keeps its previous
        // value.
        nativeSetup(tempDir.toString());
        synchronized (this) {
            mTempDir = tempDir;
        }
    }

    /*
     * Native path handles.
     */
    public long createPath(String path) {
        return nativeCreatePath(path);
    }

    public void incrementPathRef(long pathId) {
        // The returned value is ignored.
        nativeIncrementPathRef(pathId);
    }

    public void releasePathRef(long pathId) {
        nativeReleasePathRef(pathId);
    }

    public String getOriginalPath(long pathId) {
        return nativeGetOriginalPath(pathId);
    }

    public String getCanonicalPath(long pathId) {
        return nativeGetCanonicalPath(pathId);
    }

    public String getHashedPath(long pathId) {
        return nativeGetHashedPath(pathId);
    }

    /*
     * Native methods implemented in JNI code
     */

    private static native void nativeClassInit();
    private static native boolean nativeLibIsLoaded();

    private native void nativeSetup(String tempDir) throws NativeException;

    /**
     * Creates a native path.
     *
     * @param path
     * @return A handle that represents it.
     */
    private native long nativeCreatePath(String path);
    private native long nativeIncrementPathRef(long pathLongPtr);
    private native void nativeReleasePathRef(long pathLongPtr);
    private native String nativeGetOriginalPath(long pathLongPtr);
    private native String nativeGetCanonicalPath(long pathLongPtr);
    private native String nativeGetHashedPath(long pathLongPtr);
}
