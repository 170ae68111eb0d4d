package com.dropbox.sync.android;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Opens, creates, lists and deletes datastores for one account, and reports list changes to
 * ListListeners.
 */
public class DbxDatastoreManager extends CoreClient {

    private static String TAG = DbxDatastoreManager.class.getName();

    public static String DEFAULT_DATASTORE_ID = "default";

    /**
     * Listener interface for observing datastore list changes.
     */
    public interface ListListener {
        void onDatastoreListChange(DbxDatastoreManager manager);
    }

    private final DbxAccount mAcct;
    private final NativeDatastoreManager mNativeDatastoreManager;
    private final DbxSyncService.ActivityTracker mActivityTracker;

    private static final Factory FACTORY = new Factory();
    private final CopyOnWriteArraySet mListListeners = new CopyOnWriteArraySet();

    private boolean mIsOpen = false;

    static class Factory extends CoreClient.Factory {


        @Override
        public String getCacheDirSuffix() {
            return "-datastores";
        }

        @Override
        public DbxDatastoreManager create(
                DbxAccount acct, NativeApp nativeApp, File cacheDir)
                throws NativeException {
            return new DbxDatastoreManager(acct, nativeApp, cacheDir);
        }
    }

    DbxDatastoreManager(DbxAccount acct, NativeApp nativeApp, File cacheDir) throws NativeException {
        super(cacheDir);
        mAcct = acct;
        // The tracker is built before the native manager and before statusCallback, which reads
        // it.
        mActivityTracker = new DbxSyncService.ActivityTracker(mAcct.getCoreAccountManager().getAppContext());
        // Native state lives in one file inside the cache directory, e.g.
        // cacheDir/datastoresv0.db.
        mNativeDatastoreManager = new NativeDatastoreManager(nativeApp, this, cacheDir.getPath() + "/datastoresv0.db");
        mIsOpen = true;
        // Pushes the initial activity state once both the tracker and the native manager are set.
        statusCallback();
    }

    /**
     * Get the datastore manager for this account, creating a new one if there isn't one already.
     *
     * @return the datastore manager for this account.
     */
    public static DbxDatastoreManager forAccount(DbxAccount acct) {
        return (DbxDatastoreManager) acct.getClient(FACTORY);
    }

    @Override
    protected void finalize() {
        // Passes no cause. The call does nothing if the manager is already shut down.
        shutDown(null);
    }

    /**
     * Shut down this client, disabling all Datastores from operating.
     */
    public void shutDown() {
        // Explicit shutdowns pass a Deinitialized cause on to the native manager.
        NativeException cause = new NativeException.Deinitialized("DbxDatastoreManager", "Datastore manager shut down.");
        shutDown(cause);
    }

    @Override
    void shutDown(NativeException cause) {
        synchronized (this) {
            // Makes shutdown idempotent: only the first call tears anything down.
            if (!mIsOpen) {
                return;
            }
            mIsOpen = false;

            mAcct.getLogger().i(TAG, "Closing DbxDatastoreManager for uid='"
                    + mAcct.getUserId() + "'.");

            // The native list callback is disabled before listeners are cleared, so it is not left
            // enabled with no one to notify.
            mNativeDatastoreManager.setListCallbackEnabled(false);
            mListListeners.clear();
            mNativeDatastoreManager.shutDown(cause);
            mAcct.onClientStopped(this);
        }
        // Runs outside the lock. After any shutdown call the tracker ends IDLE.
        mActivityTracker.setState(DbxSyncService.ActivityTracker.State.IDLE);
    }

    public synchronized boolean isShutDown() {
        // Reads the native manager's state, not mIsOpen.
        return !mNativeDatastoreManager.isInitialized();
    }


    /**
     * List all available or opened Datastores.
     */
    public Set listDatastores() throws DbxException {
        Set<String> datastoreIds;
        try {
            datastoreIds = mNativeDatastoreManager.listDatastoreIds();
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
        // A new set is built on each call, with each ID wrapped as a DbxDatastoreInfo.
        Set infos = new HashSet();
        for (String id : datastoreIds) {
            infos.add(new DbxDatastoreInfo(id));
        }
        return infos;
    }

    /**
     * Open a datastore by its ID.
     *
     * @param id ID of the datastore to open.
     * @return a {@link DbxDatastore} object identified by the given ID.
     * @throws DbxException
     */
    public DbxDatastore openDatastore(String id) throws DbxException {
        try {
            // A null or invalid ID throws an unchecked exception from checkId rather than a
            // DbxException, and no native call is made.
            return new DbxDatastore(this, id, mNativeDatastoreManager.openDatastore(DbxDatastore.checkId(id)));
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
    }

    /**
     * Open a datastore by its ID, creating it if it doesn't exist.
     *
     * @param id ID of the datastore to open or create.
     * @return a {@link DbxDatastore} object identified by the given ID.
     * @throws DbxException
     */
    DbxDatastore openOrCreateDatastore(String id) throws DbxException {
        try {
            return new DbxDatastore(this, id, mNativeDatastoreManager.openOrCreateDatastore(DbxDatastore.checkId(id)));
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
    }

    /**
     * Open the default datastore, creating it if it doesn't exist.
     *
     * @return the default {@link DbxDatastore} object for this Dropbox.
     * @throws DbxException
     */
    public DbxDatastore openDefaultDatastore() throws DbxException {
        return openOrCreateDatastore(DEFAULT_DATASTORE_ID);
    }

    /**
     * Create a new datastore.
     * The new datastore will be identified by an auto-generated ID.
     *
     * @return a {@link DbxDatastore} object with an auto-generated ID.
     * @throws DbxException
     */
    public DbxDatastore createDatastore() throws DbxException {
        try {
            NativeDatastore nds = mNativeDatastoreManager.createDatastore();
            // The ID generated natively is still validated by the DbxDatastore constructor.
            return new DbxDatastore(this, nds.getId(), nds);
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
    }

    /**
     * Delete a datastore.
     *
     * @param datastoreId the ID of the datastore to delete.
     * @throws DbxException if the deletion fails.
     */
    public void deleteDatastore(String datastoreId) throws DbxException {
        try {
            mNativeDatastoreManager.deleteDatastore(DbxDatastore.checkId(datastoreId));
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
    }

    /**
     * Add a list listener. It will be notified when the set of available or
     * opened datastores change.
     *
     * @param listener a non-null {@link ListListener}.
     */
    synchronized public void addListListener(ListListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null.");
        }
        // After shutdown, new listeners are silently ignored.
        if (!mIsOpen) {
            return;
        }
        // The native callback is enabled only on the change from no listeners to one.
        if (mListListeners.isEmpty()) {
            mNativeDatastoreManager.setListCallbackEnabled(true);
        }
        mListListeners.add(listener);
    }

    /**
     * Remove a list listener.
     *
     * @param listener a non-null {@link ListListener}.
     */
    synchronized public void removeListListener(ListListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null.");
        }
        if (!mIsOpen) {
            return;
        }

        // Disabling happens only when this removal empties a set that had entries. Removing an
        // unknown listener from an empty set changes nothing.
        boolean wasEmpty = mListListeners.isEmpty();
        mListListeners.remove(listener);
        if (!wasEmpty && mListListeners.isEmpty()) {
            mNativeDatastoreManager.setListCallbackEnabled(false);
        }
    }

    void statusCallback() {
        mActivityTracker.setState(mNativeDatastoreManager.getActivityState());
    }

    void listCallback() {
        // Snapshot iterator: listeners changed after this call are not notified of this change.
        final Iterator iterator = mListListeners.iterator();
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override public void run() {
                while (iterator.hasNext()) {
                    ((ListListener) iterator.next()).onDatastoreListChange(DbxDatastoreManager.this);
                }
            }
        });
    }

    @Override
    CoreClient.Factory getFactory() {
        return FACTORY;
    }
}
