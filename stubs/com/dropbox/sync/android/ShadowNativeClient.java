/*
 * Replaces NativeClient's native file methods with local folders: no network is used, and remote
 * content is read straight from RemoteStandIn's folder, so nothing is ever downloaded into the
 * cache.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native core (libDropboxSync.so) behind NativeClient: one account's files.
 * The user's files live on the remote service (RemoteStandIn) by path, compared without regard to
 * case; a write waits in the client's cache dir until syncNowAndWait uploads it.
 */
@Implements(value = NativeClient.class, isInAndroidSdk = false)
public class ShadowNativeClient {
    @RealObject
    private NativeClient real;

    private File remote;
    private File cache;
    /** Path -> content waiting for upload. */
    private final Map<String, File> pending = new HashMap<String, File>();
    /** File handle -> path. */
    private final Map<Long, String> open = new HashMap<Long, String>();
    private final Set<Long> listened = new HashSet<Long>();
    private long last;

    @Implementation
    protected long nativeInit(long app, String cacheDir, long cacheSizeLimit) {
        remote = new File(RemoteStandIn.userDir(ShadowNativeLib.<ShadowNativeApp.App>get(app).uid), "files");
        cache = new File(cacheDir);
        return ShadowNativeLib.handle(remote);
    }

    @Implementation
    protected void nativeFree(long handle) {
        ShadowNativeLib.free(handle);
    }

    private static String key(String path) {
        return path.toLowerCase(Locale.US);
    }

    /** The newest content of the path: waiting for upload, or on the remote side. */
    private synchronized File content(String path) {
        File f = pending.get(key(path));
        return f != null ? f : new File(remote, key(path));
    }

    @Implementation
    protected synchronized DbxSyncStatus nativeGetSyncStatus(long handle) {
        DbxSyncStatus.OperationStatus idle = new DbxSyncStatus.OperationStatus(false, null);
        return new DbxSyncStatus(!pending.isEmpty(), idle, idle,
                new DbxSyncStatus.OperationStatus(!pending.isEmpty(), null));
    }

    /** Uploads every waiting write, then tells the listened files. */
    @Implementation
    protected void nativeSyncNowAndWait(long handle) throws NativeException {
        Set<Long> tell = new HashSet<Long>();
        synchronized (this) {
            for (Map.Entry<String, File> upload : pending.entrySet()) {
                File dst = new File(remote, upload.getKey());
                dst.getParentFile().mkdirs();
                try {
                    Files.move(upload.getValue().toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new NativeException("syncNowAndWait", DbxError.SERVER, e.toString());
                }
                for (Map.Entry<Long, String> file : open.entrySet()) {
                    if (key(file.getValue()).equals(upload.getKey()) && listened.contains(file.getKey())) {
                        tell.add(file.getKey());
                    }
                }
            }
            pending.clear();
        }
        for (long file : tell) {
            real.fileCallback(file);
        }
    }

    @Implementation
    protected DbxFileInfo nativeGetFileInfo(long handle, String path) {
        File f = content(path);
        return !f.exists() ? null : new DbxFileInfo(new DbxPath(path), f.isDirectory(), f.length(),
                new Date(f.lastModified()), false, f.isDirectory() ? "folder" : "page_white");
    }

    @Implementation
    protected void nativeRecursiveDelete(long handle, String path) throws NativeException {
        if (nativeGetFileInfo(handle, path) == null) {
            throw new NativeException("recursiveDelete", DbxError.NOTFOUND, path);
        }
        synchronized (this) {
            pending.keySet().removeIf(p -> p.equals(key(path)) || p.startsWith(key(path) + "/"));
        }
        CoreFileUtil.recursiveDelete(new File(remote, key(path)));
    }

    /** Flag 1 creates a missing file (empty, waiting for upload); CREATE_EXCL also fails if it exists. */
    @Implementation
    protected long nativeOpenFile(long handle, String path, int flags) throws NativeException {
        boolean exists = nativeGetFileInfo(handle, path) != null;
        if (exists && (flags & NativeClient.FILE_OPEN_CREATE_EXCL) != 0) {
            throw new NativeException("openFile", DbxError.EXISTS, path);
        }
        if (!exists && (flags & (1 | NativeClient.FILE_OPEN_CREATE_EXCL)) == 0) {
            throw new NativeException("openFile", DbxError.NOTFOUND, path);
        }
        synchronized (this) {
            if (!exists) {
                try {
                    pending.put(key(path), File.createTempFile("upload", null, cache));
                } catch (IOException e) {
                    throw new NativeException("openFile", DbxError.SYSTEM, e.toString());
                }
            }
            open.put(++last, path);
            return last;
        }
    }

    @Implementation
    protected synchronized void nativeCloseFile(long handle, long file) {
        open.remove(file);
        listened.remove(file);
    }

    @Implementation
    protected synchronized String nativeGetReadFile(long handle, long file) {
        return content(open.get(file)).getPath();
    }

    /** The content becomes a copy of src, or src itself if it is one of the core's temp files. */
    @Implementation
    protected void nativeWriteFile(long handle, long file, String src, boolean fastAppend) throws NativeException {
        File from = new File(src);
        try {
            File to = File.createTempFile("upload", null, cache);
            if (from.getParentFile().equals(NativeLib.getInstance().getTempDir())) {
                Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            synchronized (this) {
                File old = pending.put(key(open.get(file)), to);
                if (old != null) {
                    old.delete();
                }
            }
        } catch (IOException e) {
            throw new NativeException("writeFile", DbxError.SYSTEM, e.toString());
        }
    }

    /** Uploading while a write waits; afterwards the transfer is over (bytesTransferred -1). */
    @Implementation
    protected synchronized DbxFileStatus nativeGetFileStatus(long handle, long file, boolean newer) {
        File waiting = pending.get(key(open.get(file)));
        return waiting == null
                ? new DbxFileStatus(true, true, DbxFileStatus.PendingOperation.NONE, null, -1, -1)
                : new DbxFileStatus(true, true, DbxFileStatus.PendingOperation.UPLOAD, null, 0, waiting.length());
    }

    /**
     * A file nothing waits for is idle, and a new listener hears that from the core's side (the
     * main thread) once the caller has finished adding it.
     */
    @Implementation
    protected void nativeSetFileCallback(long handle, long file, boolean enable) {
        boolean idle;
        synchronized (this) {
            if (!enable) {
                listened.remove(file);
                return;
            }
            listened.add(file);
            idle = !pending.containsKey(key(open.get(file)));
        }
        if (idle) {
            CoreAndroidUtil.postUserCallback(() -> real.fileCallback(file));
        }
    }
}
