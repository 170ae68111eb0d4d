package com.dropbox.sync.android;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DbxDatastore {

    private final DbxDatastoreManager mManager;
    private final String mId;
    private final NativeDatastore mNativeDatastore;
    /**
     * CopyOnWriteArraySet lets statusCallback iterate a snapshot while listeners are added or
     * removed on other threads.
     */
    private final Set mListeners = new CopyOnWriteArraySet();

    private boolean mIsOpen = false;

    /**
     * Listener interface for the change of the {@link DbxDatastoreStatus} of this datastore.
     */
    public interface SyncStatusListener {
        void onDatastoreStatusChange(DbxDatastore datastore);
    }

    /**
     * Thrown when an invalid datastore ID is given.
     */
    static class IllegalDatastoreId extends IllegalArgumentException {

        private static final long serialVersionUID = 1L;

        IllegalDatastoreId(String id) {
            super("Illegal datastore ID '" + id + "'.");
        }
    }

    /**
     * Shortcut for opening the default {@link DbxDatastore} of the given {@link DbxAccount}.
     * This method is a shortcut for
     * {@link DbxDatastoreManager#forAccount(com.dropbox.sync.android.DbxAccount) DbxDatastoreManager.forAccount(account)}.
     * {@link DbxDatastoreManager#openDefaultDatastore()}.
     */
    public static DbxDatastore openDefault(DbxAccount account) throws DbxException {
        return DbxDatastoreManager.forAccount(account).openDefaultDatastore();
    }

    /**
     * Throws when the object is collected while still open, so close must be called before the
     * last reference is dropped.
     */
    @Override
    protected void finalize() {
        if (mIsOpen) {
            throw new RuntimeException("DbxDatastore was finalized without being closed.");
        }
    }

    /**
     * A null manager or invalid ID fails before the native datastore is touched. setOwner runs
     * only after both checks pass, and the object counts as open only once it is fully built.
     */
    DbxDatastore(DbxDatastoreManager manager, String id, NativeDatastore nativeDatastore) {
        if (manager == null) {
            throw new NullPointerException("Manager can't be null.");
        }
        mManager = manager;
        mId = checkId(id);
        mNativeDatastore = nativeDatastore;
        mNativeDatastore.setOwner(this);
        mIsOpen = true;
    }

    /**
     * Close this datastore.  After this method is called, this object will be unusable.
     */
    public synchronized void close() {
        // Repeat calls do nothing. Listeners are dropped so no status callback reaches them after
        // closing.
        if (mIsOpen) {
            mIsOpen = false;
            mNativeDatastore.close();
            mListeners.clear();
        }
    }

    /**
     * Return whether this datastore is open.
     *
     * @return true if this datastore hasn't been closed yet
     */
    public synchronized boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Return the {@link DbxDatastoreManager} object used to create this object.
     */
    public DbxDatastoreManager getManager() {
        return mManager;
    }

    /**
     * Return the ID of this datastore.
     */
    public String getId() {
        return mId;
    }

    /**
     * Return a table with the given ID from this datastore.
     *
     * @return a table with the given ID from this datastore.
     */
    public DbxTable getTable(String tableId) {
        // Table IDs are validated here, so a bad ID fails before reaching the native layer.
        return mNativeDatastore.getTable(this, DbxTable.checkId(tableId));
    }

    /**
     * Return a set of all tables in this datastore.
     *
     * @return a set of all {@link DbxTable}s in this datastore.
     */
    public Set getTables() {
        return mNativeDatastore.getTables(this);
    }

    /**
     * Sync this datastore with the service.
     *
     * @return the map returned by the native sync.
     */
    public Map sync() throws DbxException {
        try {
            return mNativeDatastore.sync(this);
        } catch (NativeException e) {
            throw DbxException.from(e);
        }
    }

    /**
     * Return the current sync status of this datastore
     *
     * @return the current sync status of this datastore
     */
    public DbxDatastoreStatus getSyncStatus() {
        // Decodes the native bit word into a fresh status object on each call.
        return new DbxDatastoreStatus(mNativeDatastore.getStatus());
    }

    /**
     * Add a listener for the change in the sync status of this datastore
     *
     * @param listener a non-null listener.
     */
    public void addSyncStatusListener(SyncStatusListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener should not be null.");
        }
        // Adding the same listener twice keeps one entry, since the set ignores duplicates.
        mListeners.add(listener);
    }

    /**
     * Remove the given listener from the list of listeners of this datastore
     *
     * @param listener a non-null listener.
     */
    public void removeSyncStatusListener(SyncStatusListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener should not be null.");
        }
        mListeners.remove(listener);
    }

    /**
     * A null ID throws rather than returning false.
     */
    static boolean isValidId(String id) {
        if (id == null) {
            throw new NullPointerException("ID can't be null.");
        }
        return NativeDatastore.nativeIsValidId(id);
    }

    static String checkId(String id) {
        if (!isValidId(id)) {
            throw new IllegalDatastoreId(id);
        }
        return id;
    }

    void statusCallback() {
        // The iterator is taken now, before posting. Listeners added or removed afterwards are not
        // seen by this delivery.
        final Iterator iterator = mListeners.iterator();
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ((SyncStatusListener) iterator.next()).onDatastoreStatusChange(DbxDatastore.this);
                }
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DbxDatastore)) {
            return false;
        }
        DbxDatastore other = (DbxDatastore) o;
        // Equality uses only manager and ID, so two objects opened for the same datastore compare
        // equal.
        return mManager.equals(other.mManager) && mId.equals(other.mId);
    }

    @Override
    public int hashCode() {
        // For example, manager hash 1 and ID hash 2 give 31 * 32 + 2 = 994.
        return 31 * (31 + mManager.hashCode()) + mId.hashCode();
    }

    @Override
    public String toString() {
        return "<DbxDatastore " + mId + ">";
    }
}
