package com.dropbox.sync.android;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An interface to the file system contained in a linked {@link DbxAccount}.
 */
public class DbxFileSystem extends CoreClient
{
    private static String TAG = DbxFileSystem.class.getName();


    /**
     * Turned into native open flags only by makeFileOpenFlags. A new constant needs a case there,
     * or opening throws IllegalArgumentException.
     */
    enum CreatePref
    {
        /**
         * Open an existing file.
         */
        OPEN_EXISTING,

        /**
         * Create a new file.
         */
        CREATE_NEW,

        /**
         * Open an existing file, or create it if it does not exist.
         */
        OPEN_OR_CREATE,
    }

    enum RevPref
    {
        /**
         * Open the newest possible revision.
         */
        PREFER_LATEST,

        /**
         * Open the newest revision possible given our current state, including local edits.
         */
        PREFER_CACHED,
    }

    private final static Factory FACTORY = new Factory();


    /**
     * Interface for listening to changes in the sync status for an account.
     */
    public static interface SyncStatusListener
    {
        /**
         * Called when the sync status for an account changes.
         *
         * @see DbxFileSystem#getSyncStatus()
         * @param fs The file system that the sync status has changed for.
         */
        public void onSyncStatusChange(DbxFileSystem fs);
    }

    /**
     * Generated when a file or folder changes.
     *
     * <p>
     *     When you install this handler, the file system will notify you when changes occur to the
     *     file or directory pointed to by <code>'path'</code>.  Depending on the mode you set, your
     *     callback may also be hit when changes occur to files "nested" to the given path.
     * </p>
     *
     * <p>
     *     Notifications can be triggered by both remote and local changes.
     * </p>
     *
     * <p>
     *     You don't need to install path listeners to be able to see local changes, since those
     *     are immediately reflected in the local cache (ie, an uploaded file appears in the local
     *     cache immediately, it just might not be uploaded to the server yet).
     * </p>
     *
     * <p>
     *     However, path listeners can be useful in a couple scenarios:
     * </p>
     *
     * <ul>
     *     <li>Detecting when a file has been downloaded; if the file isn't yet cached, you can
     *         query for it, and then listen for changes by setting up a path listener; once the
     *         file is downloaded (getFileInfo(path) != null), your path listener will be hit, at
     *         which time you can query for the file again (this time, getFileInfo(path) != null for
     *         sure).</li>
     *     <li>Detecting if a file changes on the server; though the synchronized cache will try to
     *         download updates immediately, so calls to getFileInfo(path) wil usually return the
     *         freshest version of the file, path listeners can be helpful in determining if the
     *         version of the file is "real"; you can check to see if any downloads are pending by
     *         watching getSyncStatus(), and use this in conjunction with a path listener to detect
     *         that the pending download has complete.</li>
     * </ul>
     *
     */
    public static interface PathListener
    {
        /**
         * Native values come from toNative, not from ordinal(), so reordering these constants does
         * not change them. A new constant needs a case in both toNative and
         * fromNativePathListenerMode.
         */
        public enum Mode {
            PATH_ONLY,          /** The changed path was exactly the path you requested. */
            PATH_OR_CHILD,      /** The changed path was the path you requested, or one of its immediate children. */
            PATH_OR_DESCENDANT  /** The changed path was the path you requested, or any of its descendants. */
        }

        /**
         * Called when file info for the given path changes.
         * <p>
         *     Notice that the <code>'mode'</code> you requested still applies; in other words, if
         *     your mode is <code>PATH_ONLY</code>, then this callback only called when the file info
         *     for the exact path you registered changes; if your mode is <code>PATH_OR_CHILD</code>,
         *     this callback will be called when the file info that changes is either the item you
         *     registered for, or one if its direct children; if the mode is
         *     <code>PATH_OR_DESCENDANT</code>, this callback is called anytime the file info
         *     changes for any file beneath (or equal to) the path you registered.
         * </p>
         */
        public void onPathChange(DbxFileSystem fs, DbxPath path, Mode mode);
    }

    /**
     * Each size maps to exactly one FILE_OPEN_THUMB_* flag in makeThumbnailOpenFlags. A constant
     * with no case there makes openThumbnail throw IllegalArgumentException.
     */
    public enum ThumbSize
    {
        XS,
        S,
        M,
        L,
        XL
    }

    /**
     * Each format maps to exactly one flag in makeThumbnailOpenFlags, combined with the size flag.
     */
    public enum ThumbFormat
    {
        JPG,
        PNG
    }

    private final DbxAccount mAcct;
    private final NativeClient mClient;

    /**
     * Copy-on-write, so the posted callbacks can walk a snapshot while listeners are added or
     * removed.
     */
    private final CopyOnWriteArraySet mSyncStatusListeners = new CopyOnWriteArraySet();
    /**
     * Maps each PathListenerKey to a CopyOnWriteArraySet of PathListener. Guarded by this object's
     * monitor: every read and write happens inside synchronized code.
     */
    private final Map mPathListeners = new HashMap();

    private final CoreLogger mLog;
    private final DbxSyncService.ActivityTracker mActivityTracker;
    /**
     * Set once construction succeeds and cleared only by shutDown, under the monitor. While it is
     * false, listener additions are ignored.
     */
    private boolean isOpen = false;

    DbxFileSystem(DbxAccount acct, NativeApp nativeApp, File cacheDir) throws NativeException
    {
        super(cacheDir);

        // mLog and mActivityTracker must be assigned before doInitialize runs. It logs through
        // mLog and registers a listener whose callback sets the tracker state.
        mLog = acct.getLogger();
        mAcct = acct;
        mActivityTracker = new DbxSyncService.ActivityTracker(mAcct.getCoreAccountManager().getAppContext());
        mClient = doInitialize(acct, nativeApp);

        // isOpen must be true before shutDown can do anything. The call below pushes the starting
        // sync status into the activity tracker. No user listener can be registered yet, so only
        // the tracker is affected.
        isOpen = true;
        syncStatusCallback();
    }

    /**
     * @return Returns a DbxFileSystem for the given account.
     * @param acct An open account.
     */
    public static DbxFileSystem forAccount(DbxAccount acct)
    {
        // FACTORY.create only ever builds DbxFileSystem objects, which this cast relies on.
        return (DbxFileSystem) acct.getClient(FACTORY);
    }

    private NativeClient doInitialize(DbxAccount acct, NativeApp nativeApp) throws NativeException
    {
        NativeClient client = new NativeClient(nativeApp, this.getCacheDir(), acct.getConfig().userCacheSizeLimit);
        mLog.i(TAG, "Created DbxFileSystem for uid='" + acct.getUserId() + "'.");

        // success stays false if setSyncStatusListener throws anything, checked or unchecked. The
        // finally block then deinitializes the half-set-up native client before the exception
        // propagates, so it is not left initialized with no owner.
        boolean success = false;
        try {
            client.setSyncStatusListener(new NativeClient.SyncStatusListener() {
                public void onSyncStatusChange()
                {
                    syncStatusCallback();
                }
            });
            success = true;
        } finally {
            if (!success) {
                client.deinitialize(new NativeException.Deinitialized("DbxFileSystem", "Deinitialized."));
            }
        }

        return client;
    }

    public void shutDown()
    {
        shutDown(new NativeException.Deinitialized("DbxFileSystem", "File system shut down."));
    }

    @Override
    /* package */ void shutDown(NativeException cause)
    {
        // Only the first call gets past this check. Later calls, including the one from finalize,
        // return without touching the native client again.
        synchronized (this)
        {
            if (! isOpen)
            {
                return;
            }

            isOpen = false;

            mLog.i(TAG, "Closing DbxFileSystem for uid='" + mAcct.getUserId() + "'.");

            mClient.deinitialize(cause);

            mAcct.onClientStopped(this);
        }

        // Leaves the tracker IDLE once the file system is closed, whatever state the last status
        // callback set.
        mActivityTracker.setState(DbxSyncService.ActivityTracker.State.IDLE);

        synchronized (this)
        {
            // From here on, add calls see isOpen false and drop their listener, and remove calls
            // find nothing. Runnables already posted still call the listeners in their snapshots.
            mSyncStatusListeners.clear();
            mPathListeners.clear();
        }
    }

    @Override
    protected void finalize()
    {
        if (isOpen)
        {
            shutDown();
        }
    }

    public boolean isShutDown()
    {
        return ! mClient.isInitialized();
    }

    /**
     * @return The account object used at creation time.
     */
    public DbxAccount getAccount()
    {
        return mAcct;
    }

    /**
     * @return Whether or not the client has completed its initial sync.  Reading files may not
     * show the user's latest data until it does complete.  {@link #awaitFirstSync} is a way to
     * block on this synchronously.
     * @throws DbxException If the check failed.
     */
    public boolean hasSynced() throws DbxException
    {
        try {
            return mClient.hasSynced();
        } catch (NativeException e) {
            throw DbxException.from("Checking for first sync failed.", e);
        }
    }

    /**
     * Blocks until the client performs its initial sync.  This occurs when the account is
     * first linked.  If this method is called not too long after the initial link, it may be
     * possible for it to block for a non-trivial amount of time.  If this method is called some
     * time after the initial link, it typically will not block for long.
     *
     * @throws DbxException If the sync failed or was interrupted for some reason
     * @see #hasSynced
     */
    public void awaitFirstSync() throws DbxException
    {
        try {
            mClient.awaitFirstSync();
        } catch (NativeException e) {
            throw DbxException.from("Awaiting first sync failed.", e);
        }
    }

    /**
     * Forces the client to immediately start a sync attempt.  Blocks until the sync completes.
     *
     * @throws DbxException If the sync failed or was interrupted for some reason
     */
    public void syncNowAndWait() throws DbxException
    {
        mLog.d(TAG, "Forcing a sync and waiting.");
        try {
            mClient.syncNowAndWait();
        } catch (NativeException e) {
            throw DbxException.from("Failed to sync and wait.", e);
        }
    }

    /**
     * Returns sync status information.
     *
     * @throws DbxException on file system errors
     */
    public DbxSyncStatus getSyncStatus() throws DbxException
    {
        try {
            return mClient.getSyncStatus();
        } catch (NativeException e) {
            throw DbxException.from("Failed to get sync status.", e);
        }
    }

    /**
     * Adds a {@link SyncStatusListener} to listen for sync status changes.  The listener can
     * be removed later with a call to {@link #removeSyncStatusListener}.
     *
     * @param listener A sync status listener.
     */
    public synchronized void addSyncStatusListener(SyncStatusListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("Listener must be non-null.");
        }

        // After shutdown the listener is silently dropped rather than rejected.
        if (isOpen)
        {
            mSyncStatusListeners.add(listener);
        }
    }

    /**
     * Removes a previously added {@link SyncStatusListener}.
     *
     * @param listener The sync status listener to remove.
     */
    public synchronized void removeSyncStatusListener(SyncStatusListener listener)
    {
        // Allowed even after the file system has been shut down.

        if (listener == null)
        {
            throw new IllegalArgumentException("Listener must be non-null.");
        }

        mSyncStatusListeners.remove(listener);
    }

    /**
     * Adds a {@link PathListener} to listen for file changes.  The listener can
     * be removed later with a call to {@link #removePathListener}.
     *
     * @param listener An file listener.
     */
    public synchronized void addPathListener(PathListener listener, DbxPath path, PathListener.Mode mode)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("Listener must be non-null.");
        }

        if (path == null)
        {
            throw new IllegalArgumentException("Path must be non-null.");
        }

        if (mode == null)
        {
            throw new IllegalArgumentException("Mode must be non-null.");
        }

        // After shutdown the listener is silently dropped; no exception is thrown.
        if (isOpen)
        {
            // Keys built from the same path and mode must compare equal for a second listener to
            // join the existing set instead of registering with the native client again.
            NativeClient.PathListenerKey key = new NativeClient.PathListenerKey(path, toNative(mode));
            CopyOnWriteArraySet listenersSet = (CopyOnWriteArraySet) mPathListeners.get(key);
            // Only the first listener for a key registers with the native client. That one
            // registration then fans out to every listener in the set. Adding the same listener
            // twice under one key changes nothing, since it is a set.
            if (listenersSet == null) {
                mClient.setPathListener(key, new NativeClient.PathListener() {
                    public void onPathChange(NativeClient.PathListenerKey key)
                    {
                        DbxFileSystem.this.pathCallback(key);
                    }
                });

                listenersSet = new CopyOnWriteArraySet();
                mPathListeners.put(key, listenersSet);
            }

            listenersSet.add(listener);
        }
    }

    /**
     * Removes a previously added {@link PathListener}.
     *
     * @param listener The listener to remove.
     */
    public synchronized void removePathListener(PathListener listener, DbxPath path, PathListener.Mode mode)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("Listener must be non-null.");
        }

        if (path == null)
        {
            throw new IllegalArgumentException("Path must be non-null.");
        }

        if (mode == null)
        {
            throw new IllegalArgumentException("Mode must be non-null.");
        }

        // After shutdown the map has already been cleared, so there is nothing to remove.
        if (isOpen)
        {
            NativeClient.PathListenerKey key = new NativeClient.PathListenerKey(path, toNative(mode));
            CopyOnWriteArraySet listenersSet = (CopyOnWriteArraySet) mPathListeners.get(key);
            if (listenersSet != null) {
                listenersSet.remove(listener);
                // The native registration lives exactly as long as the key's set is non-empty.
                // Removing a listener that was never added leaves both the set and the native
                // registration untouched.
                if (listenersSet.isEmpty()) {
                    // Because we use a copy-on-write set, we can *safely* remove while still
                    // potentially iterating.
                    mPathListeners.remove(key);
                    mClient.setPathListener(key, null);
                }
            }
        }
    }

    /*
     * Removes a previously added {@link PathListener}, regardless of Mode.
     *
     * @param listener The listener to remove.
     */
    public synchronized void removePathListenerForAll(PathListener listener)
    {
        // The listener may be registered under several keys, so walk all of them and drop the
        // sets that become empty.
        if (listener == null)
        {
            throw new IllegalArgumentException("Listener must be non-null.");
        }

        for (Iterator iter = mPathListeners.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Set listenerSet = (Set) entry.getValue();
            boolean modified = listenerSet.remove(listener);

            if (modified && listenerSet.isEmpty())
            {
                // Removal must go through the iterator. Calling mPathListeners.remove here would
                // break the HashMap iteration with ConcurrentModificationException.
                iter.remove();
                mClient.setPathListener((NativeClient.PathListenerKey) entry.getKey(), null);
            }
        }
    }

    /**
     * Lists the contents of a directory.  Waits for the first sync; if that fails, lists the
     * cached contents.
     *
     * @param path The path to list.  Must point to a folder.
     * @return informatation for each file, folder, or other object contained directly in the
     *         requested folder.
     * @throws DbxException on file system errors
     * @see #awaitFirstSync
     */
    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException
    {
        try
        {
            // This can block until the first sync ends. A failure is only logged, so the listing
            // still comes from the local cache; only a failure of the listing itself reaches the
            // caller.
            mClient.awaitFirstSync();
        }
        catch (NativeException e)
        {
            mLog.w(TAG, "First sync failed.  Listing folder with cached contents.");
        }

        try
        {
            return mClient.listFolder(path);
        }
        catch (NativeException e)
        {
            throw DbxException.from("Failed to list folder.", e);
        }
    }

    /**
     * Retrieves metadata for a file or folder in the synchronized file system.  (Note that the
     * {@link DbxFileInfo} returned includes the revision, etc, but the file is not opened or read,
     * so no update is triggered.)
     *
     * @param path The path of the file to retrieve info for.
     * @throws DbxException if the path does not exist, or on file system errors
     */
    public DbxFileInfo getFileInfo(DbxPath path) throws DbxException
    {
        try
        {
            // A null result means the path is absent. This method reports that as
            // DbxError.NOTFOUND, unlike exists, isFile and isFolder, which return false.
            DbxFileInfo info = mClient.getFileInfo(path);

            if (info == null)
            {
                // throw rather than return null
                throw DbxException.from("Cannet get file info; file does not exist.", DbxError.NOTFOUND);
            }

            return info;
        }
        catch (NativeException e)
        {
            throw DbxException.from("Failed to get file info.", e);
        }
    }

    /**
     * Determine if a given file exists, without blocking to sync updates.
     *
     * <p> This method provides a fast way to test for path existence, without blocking to sync the
     * latest changes from Dropbox, but it might return stale results. If you need latest data, be
     * sure to call {@link #getSyncStatus()} and {@link DbxSyncStatus#anyInProgress()} before calling
     * this method for the most up-to-date version. </p>
     */
    public boolean exists(DbxPath path) throws DbxException
    {
        try
        {
            // A missing path is a plain false here; only a native failure throws.
            return (null != mClient.getFileInfo(path));
        }
        catch (NativeException e)
        {
            throw DbxException.from("Failed to get file info.", e);
        }
    }

    /**
     * Return {@code true} if a given path is a file, without blocking to sync.
     *
     * <p> This method provides a fast way to test if a path is a file, without blocking to sync the
     * latest changes from Dropbox, but it might return stale results. If you need latest data, be
     * sure to call {@link #getSyncStatus()} and {@link DbxSyncStatus#anyInProgress()} before calling
     * this method for the most up-to-date version. </p>
     */
    public boolean isFile(DbxPath path) throws DbxException
    {
        try
        {
            DbxFileInfo fileInfo = mClient.getFileInfo(path);
            // An absent path gives false, and so does a folder.
            return ((null != fileInfo) && !fileInfo.isFolder);
        }
        catch (NativeException e)
        {
            throw DbxException.from("Failed to get file info.", e);
        }
    }

    /**
     * Return {@code true} if a given path is a folder, without blocking to sync.
     *
     * <p> This method provides a fast way to test if a path is a folder, without blocking to sync
     * the latest changes from Dropbox, but it might return stale results. If you need latest data,
     * be sure to call {@link #getSyncStatus()} and {@link DbxSyncStatus#anyInProgress()} before
     * calling this method for the most up-to-date version. </p>
     */
    public boolean isFolder(DbxPath path) throws DbxException
    {
        try
        {
            DbxFileInfo fileInfo = mClient.getFileInfo(path);
            return ((null != fileInfo) && fileInfo.isFolder);
        }
        catch (NativeException e)
        {
            throw DbxException.from("Failed to get file info.", e);
        }
    }

    /**
     * Opens an existing file for reading and/or writing.
     *
     * @param path The path of the file to open
     * @return A file handle
     * @throws DbxException on file system errors
     */
    public DbxFile open(DbxPath path) throws DbxException
    {
        // Never creates the file, and uses the cached revision preference, which adds no flag
        // bits.
        return open(path, CreatePref.OPEN_EXISTING, RevPref.PREFER_CACHED);
    }

    /**
     * Creates a file in the synchronized file system.
     *
     * @param path The path of the file to create
     * @return A file handle
     * @throws DbxException on file system errors
     */
    public DbxFile create(DbxPath path) throws DbxException
    {
        // Passes FILE_OPEN_CREATE_EXCL together with the cached revision preference.
        return open(path, CreatePref.CREATE_NEW, RevPref.PREFER_CACHED);
    }

    /**
     * Opens a file for reading and/or writing with some hint controls for create/stall.
     *
     * @param path The path of the file to open
     * @param createPref Whether to open without creating, only create if nonexistent, or open
     * or create.
     * @param revPref How much we hammer on the server to get the latest data
     * @return A file handle
     * @throws DbxException on file system errors
     */
    /* package */ DbxFile open(DbxPath path, CreatePref createPref, RevPref revPref) throws DbxException
    {
        return new DbxFile(mClient, path, makeFileOpenFlags(createPref, revPref));
    }

    /**
     * Opens a file for reading/getting the contents of a thumbnail.
     *
     * @param path The path of the file.
     * @param thumbSize The size of the thumbnail to read.
     * @param thumbFormat The file type of the thumbnail to read.
     * @throws DbxException on all file system errors
     */
    public DbxFile openThumbnail(DbxPath path, ThumbSize thumbSize, ThumbFormat thumbFormat) throws DbxException
    {
        return new DbxFile(mClient, path, makeThumbnailOpenFlags(thumbSize, thumbFormat));
    }

    /**
     * Creates a new folder, including any missing parent folders.
     *
     * @param path  The name for the new folder
     * @throws DbxException on file system errors
     */
    public void createFolder(DbxPath path) throws DbxException
    {
        mLog.d(TAG, "Creating folder: " + path.log());

        try
        {
            mClient.createFolders(path);
        }
        catch (NativeException e)
        {
            throw DbxException.from("Failed to make folder.", e);
        }
    }

    /**
     * Deletes a file or folder and everything below it.
     *
     * @param dbxpath  The path to delete
     * @throws DbxException on file system errors
     */
    public void delete(DbxPath dbxpath) throws DbxException
    {
        mLog.d(TAG, "Deleting: " + dbxpath.log());

        try
        {
            mClient.recursiveDelete(dbxpath);
        }
        catch (NativeException e)
        {
            throw DbxException.from("Failed to delete.", e);
        }
    }
   
    /**
     * Moves a file or folder and its subitems or renames.
     * @param from The path of the item to move.
     * @param to The target to move to.
     * @throws DbxException on file system errors
     */
    public void move(DbxPath from, DbxPath to) throws DbxException
    {
        mLog.d(TAG, "Moving: " + from.log() + " -> " + to.log());

        try
        {
            mClient.recursiveMove(from, to);
        }
        catch (NativeException e)
        {
            throw DbxException.from("Failed to move.", e);
        }
    }

    /**
     * Retrieves a direct download URL or share link for a file.
     * @param path The path of the file to get a download link for.
     * @param direct Whether the returned link should be a share link or direct-download link.
     * @return The requested URL.
     * @throws DbxException on errors
     */
    public URL fetchShareLink(DbxPath path, boolean direct) throws DbxException
    {
        mLog.d(TAG, "Fetching share link: " + path.log());

        try
        {
            return mClient.fetchShareLink(path, direct);
        }
        catch (NativeException e)
        {
            throw DbxException.from("Failed to fetch share link.", e);
        }
    }

    /* package */ final void syncStatusCallback()
    {
        // Update the activity tracker
        try
        {
            DbxSyncStatus status = mClient.getSyncStatus();
            DbxSyncService.ActivityTracker.State state = DbxSyncService.ActivityTracker.State.IDLE;
            // anyInProgress() takes priority over isSyncActive: FOREGROUND first, then BACKGROUND,
            // otherwise IDLE.
            if (status.anyInProgress())
            {
                state = DbxSyncService.ActivityTracker.State.FOREGROUND;
            }
            else if (status.isSyncActive)
            {
                state = DbxSyncService.ActivityTracker.State.BACKGROUND;
            }

            mActivityTracker.setState(state);
        }
        catch (NativeException e)
        {
            // Logged rather than thrown because this runs from the native status listener. The
            // listeners below are still notified.
            mLog.e(TAG, "Failed to get sync status in callback.", e);
        }

        // Perform callbacks regardless of whether we're open or being closed or not.
        final Iterator iter = mSyncStatusListeners.iterator();
        // The iterator above is a snapshot of the set as it stood when the status changed. The
        // runnable walks that snapshot later, so a listener removed in between can still be called
        // once.
        CoreAndroidUtil.postUserCallback(new Runnable()
        {
            public void run()
            {
                while (iter.hasNext())
                {
                    ((SyncStatusListener) iter.next()).onSyncStatusChange(DbxFileSystem.this);
                }
            }
        });
    }

    /* package */ final void pathCallback(NativeClient.PathListenerKey key)
    {
        Runnable userCallback;
        synchronized (this)
        {
            CopyOnWriteArraySet listenersSet = (CopyOnWriteArraySet) mPathListeners.get(key);
            // The key's last listener was removed, or shutDown cleared the map, as the change
            // arrived: nobody is left to tell.
            if (listenersSet == null)
            {
                return;
            }
            // The copy-on-write iterator is a snapshot taken now, under the lock. Listeners added
            // or removed after this point do not change who the posted runnable calls, so a
            // listener removed in between can still get this change once.
            final Iterator iter = listenersSet.iterator();
            final DbxPath path = key.path;
            final PathListener.Mode mode = DbxFileSystem.this.fromNativePathListenerMode(key.nativeMode);

            userCallback = new Runnable()
            {
                public void run()
                {
                    while (iter.hasNext())
                    {
                        ((PathListener) iter.next()).onPathChange(DbxFileSystem.this, path, mode);
                    }
                }
            };
        }

        // Posted after the monitor is released, so user listener code never runs while holding
        // this object's lock.
        CoreAndroidUtil.postUserCallback(userCallback);
    }

    /**
     * Must stay the exact inverse of fromNativePathListenerMode: 0 is PATH_ONLY, 1 is
     * PATH_OR_CHILD, 2 is PATH_OR_DESCENDANT. pathCallback maps the key's nativeMode back through
     * that method, and a value it has no case for throws.
     */
    private int toNative(PathListener.Mode mode) {
        int nativeMode;
        switch (mode) {
            case PATH_ONLY:
                nativeMode = 0;
                break;

            case PATH_OR_CHILD:
                nativeMode = 1;
                break;

            case PATH_OR_DESCENDANT:
                nativeMode = 2;
                break;

            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException("Unhandled PathListener.Mode: " + mode));
        }

        return nativeMode;
    }

    /**
     * Inverse of toNative. A native mode outside 0 to 2 is logged and thrown as
     * IllegalArgumentException.
     */
    private PathListener.Mode fromNativePathListenerMode(int nativeMode)
    {
        PathListener.Mode mode;
        switch (nativeMode) {
            case 0:
                mode = PathListener.Mode.PATH_ONLY;
                break;

            case 1:
                mode = PathListener.Mode.PATH_OR_CHILD;
                break;

            case 2:
                mode = PathListener.Mode.PATH_OR_DESCENDANT;
                break;

            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException("Unhandled native path listener mode: " + nativeMode));
        }

        return mode;
    }

    /**
     * Combines one create flag and one revision flag by OR. OPEN_EXISTING and PREFER_CACHED add no
     * bits, so open(path) passes 0, while OPEN_OR_CREATE with PREFER_LATEST gives 1 | 4 = 5. A
     * null argument throws NullPointerException at the switch. The default branches are reached
     * only if an enum gains a constant with no case here.
     */
    private int makeFileOpenFlags(CreatePref createPref, RevPref revPref)
    {
        int ret = 0;

        // Set the create flags
        switch (createPref)
        {
            case OPEN_EXISTING:
                break;

            case CREATE_NEW:
                ret |= NativeClient.FILE_OPEN_CREATE_EXCL;
                break;

            case OPEN_OR_CREATE:
                ret |= 1;
                break;

            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException("Unknown CreatePref value."));
        }

        // Set the rev flags
        switch (revPref)
        {
            case PREFER_LATEST:
                ret |= 4;
                break;

            case PREFER_CACHED:
                break;

            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException("Unknown CreatePref value."));
        }

        return ret;
    }

    /**
     * Exactly one size flag and one format flag are ORed together; for example, M with PNG gives
     * FILE_OPEN_THUMB_M | FILE_OPEN_THUMB_PNG. A null size or format throws NullPointerException
     * at the switch.
     */
    private int makeThumbnailOpenFlags(ThumbSize thumbSize, ThumbFormat thumbFormat)
    {
        int ret = 0;

        // Set the thumbnail size flags
        switch (thumbSize)
        {
            case XS:
                ret |= NativeClient.FILE_OPEN_THUMB_XS;
                break;

            case S:
                ret |= NativeClient.FILE_OPEN_THUMB_S;
                break;

            case M:
                ret |= NativeClient.FILE_OPEN_THUMB_M;
                break;

            case L:
                ret |= NativeClient.FILE_OPEN_THUMB_L;
                break;

            case XL:
                ret |= NativeClient.FILE_OPEN_THUMB_XL;
                break;

            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException("Unknown ThumbSize value."));
        }

        // Set the thumbnail format flags
        switch (thumbFormat)
        {
            case JPG:
                ret |= NativeClient.FILE_OPEN_THUMB_JPG;
                break;

            case PNG:
                ret |= NativeClient.FILE_OPEN_THUMB_PNG;
                break;

            default:
                throw mLog.logAndThrow(TAG, new IllegalArgumentException("Unknown ThumbFormat value."));
        }

        return ret;
    }

    @Override
    /* package */ CoreClient.Factory getFactory()
    {
        return FACTORY;
    }

    static class Factory extends CoreClient.Factory {
        @Override
        public String getCacheDirSuffix() {
            return "";
        }

        @Override
        public DbxFileSystem create(DbxAccount acct, NativeApp nativeApp, File cacheDir) throws NativeException {
            return new DbxFileSystem(acct, nativeApp, cacheDir);
        }
    }
}
