/*
 * Runs NativeDatastore's native methods in Java: each datastore is a map serialized to one file
 * under RemoteStandIn's folder, and no server is reached.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native core (libDropboxSync.so) behind NativeDatastore: a datastore is tables
 * of records of fields. Changes stay local ("outgoing") until sync(), which writes them to the
 * user's data on the remote service (RemoteStandIn), or with nothing outgoing reads that data
 * again. Open handles hear of every status change.
 */
@Implements(value = NativeDatastore.class, isInAndroidSdk = false)
public class ShadowNativeDatastore {
    /** Datastore, table and record IDs and field names; a leading ':' marks a reserved one. */
    static final Pattern ID = Pattern.compile(":?[-\\w.+=/]{1,64}");

    @RealObject
    private NativeDatastore real;

    /** One datastore: table ID -> record ID -> field name -> String, Boolean, Long or List. */
    static final class Store {
        final File remote;
        LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, Object>>> tables;
        boolean outgoing;
        /** The open datastore handles. */
        final Set<Ref> open = new HashSet<Ref>();

        Store(File remote) {
            this.remote = remote;
            tables = read();
        }

        LinkedHashMap<String, LinkedHashMap<String, Object>> table(String id) {
            if (!tables.containsKey(id)) {
                tables.put(id, new LinkedHashMap<String, LinkedHashMap<String, Object>>());
            }
            return tables.get(id);
        }

        synchronized void changed() {
            outgoing = true;
            tell();
        }

        /**
         * A sync either writes or reads, never both, and the written tables replace the whole
         * remote copy, so changes made elsewhere are overwritten rather than merged as the real
         * datastore API merges them.
         */
        synchronized void sync() {
            if (outgoing) {
                remote.getParentFile().mkdirs();
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(remote))) {
                    out.writeObject(tables);
                } catch (IOException e) {
                    ShadowNativeLib.callback(NativeException.class, null, "throwDatastoreNativeException",
                            new Class<?>[] { String.class, int.class, String.class },
                            "sync", DbxError.SERVER.getNativeCode(), e.toString());
                }
                outgoing = false;
            } else {
                tables = read();
            }
            tell();
        }

        @SuppressWarnings("unchecked")
        private LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, Object>>> read() {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(remote))) {
                return (LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, Object>>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                return new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, Object>>>();
            }
        }

        private void tell() {
            for (Ref ref : new ArrayList<Ref>(open)) {
                ShadowNativeLib.callback(NativeDatastore.class, ref.owner, "statusCallback", new Class<?>[0]);
            }
        }
    }

    /** What a datastore (table null), table (id null) or record handle names. */
    static final class Ref {
        final Store store;
        final String table;
        final String id;
        NativeDatastore owner;

        Ref(Store store, String table, String id) {
            this.store = store;
            this.table = table;
            this.id = id;
        }

        /** A table or record reached through parent, a datastore or table handle. */
        Ref(Ref parent, String table, String id) {
            this(parent.store, table, id);
            datastore = parent.table == null ? parent : parent.datastore;
        }

        /** The datastore handle that this table or record was reached through. */
        Ref datastore;

        /** Work through the tables and records of a closed datastore fails as the core's usage error. */
        void checkOpen() {
            if (datastore != null && !store.open.contains(datastore)) {
                ShadowNativeLib.callback(NativeException.class, null, "throwDatastoreUncheckedException",
                        new Class<?>[] { String.class, int.class, String.class },
                        "datastore", DbxError.USAGE.getNativeCode(), "The datastore is closed.");
            }
        }

        /** The record's fields; a deleted record fails as the core's DELETED error. */
        LinkedHashMap<String, Object> fields() {
            checkOpen();
            LinkedHashMap<String, Object> fields = store.table(table).get(id);
            if (fields == null) {
                ShadowNativeLib.callback(NativeException.class, null, "throwDatastoreUncheckedException",
                        new Class<?>[] { String.class, int.class, String.class },
                        "record", DbxError.DELETED.getNativeCode(), "Record " + id + " was deleted.");
            }
            return fields;
        }
    }

    @Implementation
    protected static boolean nativeIsValidId(String id) {
        return ID.matcher(id).matches();
    }

    @Implementation
    protected void nativeInit(long handle) {
        Ref ref = ShadowNativeLib.get(handle);
        synchronized (ref.store) {
            ref.owner = real;
            ref.store.open.add(ref);
        }
    }

    @Implementation
    protected static void nativeDeinit(long handle) {
        Ref ref = ShadowNativeLib.get(handle);
        synchronized (ref.store) {
            ref.store.open.remove(ref);
            ref.owner = null;
        }
    }

    @Implementation
    protected static void nativeFree(long handle) {
        ShadowNativeLib.free(handle);
    }

    @Implementation
    protected static long nativeGetTable(long handle, String id) {
        return ShadowNativeLib.handle(new Ref(ShadowNativeLib.<Ref>get(handle), id, null));
    }

    @Implementation
    protected void nativeSync(long handle, DbxDatastore owner, Map<String, Set<DbxRecord>> out)
            throws NativeException {
        Ref ref = ShadowNativeLib.get(handle);
        if (!ref.store.open.contains(ref)) {
            // A closed datastore syncs nothing, as with the real core.
            throw new NativeException.Deinitialized("nativeSync", "datastore is closed");
        }
        ref.store.sync();
    }

    @Implementation
    protected static int nativeGetStatus(long handle) {
        Store store = ShadowNativeLib.<Ref>get(handle).store;
        synchronized (store) {
            // Always reports connected, since no network is involved.
            return NativeDatastore.SYNC_CONNECTED | (store.outgoing ? NativeDatastore.SYNC_OUTGOING : 0);
        }
    }
}
