package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around a native file-system client created within a NativeApp: the synced file cache of
 * one account. Paths go to native code as the strings of DbxPath.toString(); native code builds
 * DbxFileInfo, DbxFileStatus and DbxSyncStatus itself. Native code reports changes through
 * syncStatusCallback, pathCallback and fileCallback.
 */
class NativeClient {

    private static native void nativeClassInit();

    private native long nativeInit(long appHandle, String cacheDir, long cacheSizeLimit)
            throws NativeException;
    private native void nativeDeinit(long handle);
    private native void nativeFree(long handle);

    private native void nativeSetSyncStatusCallback(long handle, boolean enable)
            throws NativeException;
    private native boolean nativeHasSynced(long handle) throws NativeException;
    private native void nativeAwaitFirstSync(long handle) throws NativeException;
    private native void nativeSyncNowAndWait(long handle) throws NativeException;
    private native DbxSyncStatus nativeGetSyncStatus(long handle) throws NativeException;

    private native void nativeSetPathCallback(long handle, String path, int mode, boolean enable);
    private native DbxFileInfo[] nativeListFolder(long handle, String path) throws NativeException;
    private native DbxFileInfo nativeGetFileInfo(long handle, String path) throws NativeException;
    private native void nativeCreateFolders(long handle, String path) throws NativeException;
    private native void nativeRecursiveDelete(long handle, String path) throws NativeException;
    private native void nativeRecursiveMove(long handle, String from, String to)
            throws NativeException;
    private native URL nativeFetchShareLink(long handle, String path, boolean direct)
            throws NativeException;

    private native long nativeOpenFile(long handle, String path, int flags) throws NativeException;
    private native void nativeCloseFile(long handle, long fileHandle) throws NativeException;
    private native DbxFileInfo nativeGetFileInfoForFile(long handle, long fileHandle)
            throws NativeException;
    private native String nativeGetReadFile(long handle, long fileHandle) throws NativeException;
    private native void nativeCloseReadFile(long handle, long fileHandle) throws NativeException;
    private native void nativeWriteFile(long handle, long fileHandle, String srcPath,
            boolean fastAppend) throws NativeException;
    private native void nativeAwaitFileReady(long handle, long fileHandle) throws NativeException;
    private native boolean nativeUpdateFile(long handle, long fileHandle) throws NativeException;
    private native DbxFileStatus nativeGetFileStatus(long handle, long fileHandle, boolean newer)
            throws NativeException;
    private native void nativeSetFileCallback(long handle, long fileHandle, boolean enable);

    /**
     * Open flags. Bit 1 creates a missing file and bit 4 prefers the latest revision; DbxFileSystem
     * writes those two as literals. A thumbnail open carries one size and one format flag.
     */
    static final int FILE_OPEN_CREATE_EXCL = 0x2;
    static final int FILE_OPEN_THUMB_XS = 0x10;
    static final int FILE_OPEN_THUMB_S = 0x20;
    static final int FILE_OPEN_THUMB_M = 0x40;
    static final int FILE_OPEN_THUMB_L = 0x80;
    static final int FILE_OPEN_THUMB_XL = 0x100;
    static final int FILE_OPEN_THUMB_JPG = 0x200;
    static final int FILE_OPEN_THUMB_PNG = 0x400;

    interface SyncStatusListener {
        void onSyncStatusChange();
    }

    interface PathListener {
        void onPathChange(PathListenerKey key);
    }

    interface FileListener {
        void onFileChange();
    }

    /**
     * A watched path and its native mode (0 path only, 1 path or child, 2 path or descendant).
     */
    static class PathListenerKey {
        final DbxPath path;
        final int nativeMode;

        PathListenerKey(DbxPath path, int nativeMode) {
            this.path = path;
            this.nativeMode = nativeMode;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PathListenerKey)) return false;
            PathListenerKey other = (PathListenerKey) obj;
            return nativeMode == other.nativeMode && path.equals(other.path);
        }

        @Override
        public int hashCode() {
            return 31 * path.hashCode() + nativeMode;
        }
    }

    private final NativeApp mApp;
    private final long mHandle;

    private SyncStatusListener mSyncStatusListener;
    private final Map<PathListenerKey, PathListener> mPathListeners = new HashMap<PathListenerKey, PathListener>();
    private final Map<Long, FileListener> mFileListeners = new HashMap<Long, FileListener>();

    /**
     * mIsInitialized and mDeinitException are changed only under this object's lock.
     */
    private boolean mIsInitialized;
    private NativeException mDeinitException;

    static {
        NativeLib.ensureLoaded();
        nativeClassInit();
    }

    NativeClient(NativeApp app, File cacheDir, long userCacheSizeLimit) throws NativeException {
        mApp = app;
        mHandle = nativeInit(app.getNativeHandle(), cacheDir.getPath(), userCacheSizeLimit);
        if (0 == mHandle) {
            throw new NativeException("nativeInit", DbxError.INTERNAL, "Invalid native client handle.");
        }
        mIsInitialized = true;
    }

    public void deinitialize(NativeException deinitException) {
        synchronized (this) {
            if (!mIsInitialized) {
                return;
            }
            mIsInitialized = false;
            mDeinitException = deinitException;
        }
        nativeDeinit(mHandle);
    }

    @Override
    protected void finalize() {
        // The native object is freed only once deinitialized.
        if (!mIsInitialized && mDeinitException != null) {
            nativeFree(mHandle);
        }
    }

    public synchronized boolean isInitialized() {
        return mIsInitialized;
    }

    private synchronized void checkInitialized() throws NativeException {
        if (!mIsInitialized) {
            throw mDeinitException;
        }
    }

    public NativeApp getApp() {
        return mApp;
    }

    public void setSyncStatusListener(SyncStatusListener listener) throws NativeException {
        checkInitialized();
        synchronized (this) {
            mSyncStatusListener = listener;
        }
        nativeSetSyncStatusCallback(mHandle, listener != null);
    }

    public boolean hasSynced() throws NativeException {
        checkInitialized();
        return nativeHasSynced(mHandle);
    }

    public void awaitFirstSync() throws NativeException {
        checkInitialized();
        nativeAwaitFirstSync(mHandle);
    }

    public void syncNowAndWait() throws NativeException {
        checkInitialized();
        nativeSyncNowAndWait(mHandle);
    }

    public DbxSyncStatus getSyncStatus() throws NativeException {
        checkInitialized();
        return nativeGetSyncStatus(mHandle);
    }

    /**
     * A null listener removes the one set for the key.
     */
    public void setPathListener(PathListenerKey key, PathListener listener) {
        synchronized (this) {
            if (listener == null) {
                mPathListeners.remove(key);
            } else {
                mPathListeners.put(key, listener);
            }
        }
        nativeSetPathCallback(mHandle, key.path.toString(), key.nativeMode, listener != null);
    }

    public List<DbxFileInfo> listFolder(DbxPath path) throws NativeException {
        checkInitialized();
        return Arrays.asList(nativeListFolder(mHandle, path.toString()));
    }

    /**
     * @return null if the path does not exist.
     */
    public DbxFileInfo getFileInfo(DbxPath path) throws NativeException {
        checkInitialized();
        return nativeGetFileInfo(mHandle, path.toString());
    }

    public DbxFileInfo getFileInfo(long fileHandle) throws NativeException {
        checkInitialized();
        return nativeGetFileInfoForFile(mHandle, fileHandle);
    }

    public void createFolders(DbxPath path) throws NativeException {
        checkInitialized();
        nativeCreateFolders(mHandle, path.toString());
    }

    public void recursiveDelete(DbxPath path) throws NativeException {
        checkInitialized();
        nativeRecursiveDelete(mHandle, path.toString());
    }

    public void recursiveMove(DbxPath from, DbxPath to) throws NativeException {
        checkInitialized();
        nativeRecursiveMove(mHandle, from.toString(), to.toString());
    }

    public URL fetchShareLink(DbxPath path, boolean direct) throws NativeException {
        checkInitialized();
        return nativeFetchShareLink(mHandle, path.toString(), direct);
    }

    public long openFileHandle(DbxPath path, int flags) throws NativeException {
        checkInitialized();
        return nativeOpenFile(mHandle, path.toString(), flags);
    }

    public void closeFileHandle(long fileHandle) throws NativeException {
        synchronized (this) {
            mFileListeners.remove(fileHandle);
        }
        checkInitialized();
        nativeCloseFile(mHandle, fileHandle);
    }

    public File getReadFile(long fileHandle) throws NativeException {
        checkInitialized();
        return new File(nativeGetReadFile(mHandle, fileHandle));
    }

    public void closeReadFile(long fileHandle) throws NativeException {
        checkInitialized();
        nativeCloseReadFile(mHandle, fileHandle);
    }

    /**
     * The core takes over a source file made by createTempFile; any other source is copied.
     */
    public void writeFile(long fileHandle, File source, boolean fastAppend) throws NativeException {
        checkInitialized();
        nativeWriteFile(mHandle, fileHandle, source.getPath(), fastAppend);
    }

    public void awaitFileReady(long fileHandle) throws NativeException {
        checkInitialized();
        nativeAwaitFileReady(mHandle, fileHandle);
    }

    public boolean updateFileHandle(long fileHandle) throws NativeException {
        checkInitialized();
        return nativeUpdateFile(mHandle, fileHandle);
    }

    public DbxFileStatus getFileStatus(long fileHandle) throws NativeException {
        checkInitialized();
        return nativeGetFileStatus(mHandle, fileHandle, false);
    }

    public DbxFileStatus getNewerFileStatus(long fileHandle) throws NativeException {
        checkInitialized();
        return nativeGetFileStatus(mHandle, fileHandle, true);
    }

    /**
     * A null listener removes the one set for the file.
     */
    public void setFileListener(long fileHandle, FileListener listener) {
        synchronized (this) {
            if (listener == null) {
                mFileListeners.remove(fileHandle);
            } else {
                mFileListeners.put(fileHandle, listener);
            }
        }
        nativeSetFileCallback(mHandle, fileHandle, listener != null);
    }

    /**
     * A new empty file in the core's temp directory.
     */
    public File createTempFile(String prefix) throws IOException {
        return File.createTempFile(prefix, null, mApp.getNativeLib().getTempDir());
    }

    static boolean isOpenThumbFlags(int flags) {
        return 0 != (flags & (FILE_OPEN_THUMB_XS | FILE_OPEN_THUMB_S | FILE_OPEN_THUMB_M
                | FILE_OPEN_THUMB_L | FILE_OPEN_THUMB_XL));
    }

    // Native callbacks

    void syncStatusCallback() {
        SyncStatusListener listener;
        synchronized (this) {
            listener = mSyncStatusListener;
        }
        if (listener != null) {
            listener.onSyncStatusChange();
        }
    }

    void pathCallback(String path, int mode) {
        PathListenerKey key = new PathListenerKey(new DbxPath(path), mode);
        PathListener listener;
        synchronized (this) {
            listener = mPathListeners.get(key);
        }
        if (listener != null) {
            listener.onPathChange(key);
        }
    }

    void fileCallback(long fileHandle) {
        FileListener listener;
        synchronized (this) {
            listener = mFileListeners.get(fileHandle);
        }
        if (listener != null) {
            listener.onFileChange();
        }
    }
}
