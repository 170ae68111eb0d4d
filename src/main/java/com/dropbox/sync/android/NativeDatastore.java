/*
 * Wraps a native datastore handle and turns native results into Java objects: tables, per-table
 * record sets and status bits. The constructor rejects a zero handle and then calls nativeInit;
 * close deinitializes the native side, and the handle is freed only by the finalizer. getTables
 * and sync hand an empty collection to native code to fill, and addTable and addRecord are the
 * native callbacks that add entries of exactly those collection types. The owning DbxDatastore is
 * held weakly, may be set only once, and receives status changes through statusCallback.
 */
package com.dropbox.sync.android;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class NativeDatastore {

    private static native void nativeClassInit();

    private native void nativeInit(long handle);
    private static native void nativeFree(long handle);

    private static native void nativeDeinit(long handle);

    private static native long nativeGetTable(long handle, String id);

    private native void nativeGetTables(long handle, DbxDatastore owner,
            Set<DbxTable> out);

    private native void nativeSync(long handle, DbxDatastore owner,
            Map<String, Set<DbxRecord>> out) throws NativeException;

    private static native String nativeGetId(long handle);

    private static native int nativeGetStatus(long handle);

    public static native boolean nativeIsValidId(String id);

    /**
     * Distinct single-bit flags, so they combine by OR: 0x1 | 0x8 = 0x9 holds CONNECTED and
     * OUTGOING together.
     */
    public static final int SYNC_CONNECTED = 0x1;
    public static final int SYNC_DOWNLOADING = 0x2;
    public static final int SYNC_INCOMING = 0x4;
    public static final int SYNC_OUTGOING = 0x8;
    public static final int SYNC_UPLOADING = 0x10;

    private final long mNativeHandle;
    /**
     * Weak so this wrapper doesn't keep its owner reachable; non-final because setOwner assigns it
     * after construction.
     */
    private WeakReference<DbxDatastore> mOwner;

    static {
      NativeLib.ensureLoaded();
      nativeClassInit();
    }

    public NativeDatastore(long nativeHandle) throws NativeException {
        if (nativeHandle == 0) {
            throw new NativeException("NativeDatastore", DbxError.INTERNAL,
                    "Invalid native Datastore handle.");
        }
        mNativeHandle = nativeHandle;
        // Runs only after the zero check, so native init never receives a zero handle.
        nativeInit(nativeHandle);
    }

    public void setOwner(DbxDatastore owner) {
        if (owner == null) {
            throw new NullPointerException("Owner must be non-null.");
        }
        if (mOwner != null) {
            throw new IllegalStateException("Owner must be set only once.");
        }
        mOwner = new WeakReference<>(owner);
    }

    public void close() {
        // Only deinitializes; nativeFree runs later from finalize.
        nativeDeinit(mNativeHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        nativeFree(mNativeHandle);
        super.finalize();
    }

    public String getId() {
        return nativeGetId(mNativeHandle);
    }

    /**
     * Builds a fresh DbxTable on every call; since DbxTable equality uses datastore and ID,
     * repeated calls give equal but distinct wrappers.
     */
    public DbxTable getTable(DbxDatastore owner, String name) {
        return new DbxTable(owner, name, nativeGetTable(mNativeHandle, name));
    }

    public Set<DbxTable> getTables(DbxDatastore owner) {
        Set<DbxTable> tables = new HashSet<DbxTable>();
        nativeGetTables(mNativeHandle, owner, tables);
        return tables;
    }

    public Map<String, Set<DbxRecord>> sync(DbxDatastore owner) throws NativeException {
        Map<String, Set<DbxRecord>> map = new HashMap<String, Set<DbxRecord>>();
        nativeSync(mNativeHandle, owner, map);
        return map;
    }

    public int getStatus() {
        return nativeGetStatus(mNativeHandle);
    }

    // Native callback

    private void statusCallback() {
        // If the owner has been garbage-collected, the status change is dropped silently.
        DbxDatastore owner = mOwner.get();
        if (owner != null) {
            owner.statusCallback();
        }
    }

    private void addTable(Set<DbxTable> tables, DbxDatastore owner, String name,
            long handle) {
        DbxTable table = new DbxTable(owner, name, handle);
        tables.add(table);
    }

    private void addRecord(Map<String, Set<DbxRecord>> recordMap,
            DbxDatastore owner, String tableName, long handle) {
        // Records are grouped by table name, with a set created the first time a name appears.
        Set<DbxRecord> records = recordMap.get(tableName);
        if (records == null) {
            records = new HashSet<DbxRecord>();
            recordMap.put(tableName, records);
        }
        // Each record gets its own table wrapper from getTable, which calls nativeGetTable again
        // for every record.
        DbxRecord record = new DbxRecord(getTable(owner, tableName), handle);
        records.add(record);
    }
}
