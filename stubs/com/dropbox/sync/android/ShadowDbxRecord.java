/*
 * Replaces DbxRecord's native methods under Robolectric with Java code over
 * ShadowNativeDatastore's in-memory maps, so nothing reaches libDropboxSync.so or a server.
 */
package com.dropbox.sync.android;

import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (libDropboxSync.so) behind DbxRecord: reading and writing a
 * record's fields (see ShadowNativeDatastore for the data). Values go back to Java through
 * DbxRecord's createAtom/createValue builders.
 */
@Implements(value = DbxRecord.class, isInAndroidSdk = false)
public class ShadowDbxRecord {
    @Implementation
    protected static boolean nativeIsValidFieldName(String name) {
        return ShadowNativeDatastore.ID.matcher(name).matches();
    }

    @Implementation
    protected static boolean nativeIsValidId(String id) {
        return ShadowNativeDatastore.ID.matcher(id).matches();
    }

    @Implementation
    protected static String nativeGetId(long handle) {
        return ShadowNativeLib.<ShadowNativeDatastore.Ref>get(handle).id;
    }

    @Implementation
    protected static void nativeFree(long handle) {
        ShadowNativeLib.free(handle);
    }

    @Implementation
    protected static void nativeDeleteRecord(long handle) {
        ShadowNativeDatastore.Ref record = ShadowNativeLib.get(handle);
        record.checkOpen();
        synchronized (record.store) {
            record.store.table(record.table).remove(record.id);
            record.store.changed();
        }
    }

    /** Sets each field to its value; handle 0 deletes the field. */
    @Implementation
    protected static void nativeUpdate(long handle, String[] keys, long[] values) {
        ShadowNativeDatastore.Ref record = ShadowNativeLib.get(handle);
        synchronized (record.store) {
            Map<String, Object> fields = record.fields();
            for (int i = 0; i < keys.length; i++) {
                if (values[i] == 0) {
                    fields.remove(keys[i]);
                } else {
                    fields.put(keys[i], ShadowNativeLib.get(values[i]));
                }
            }
            record.store.changed();
        }
    }

    @Implementation
    protected static boolean nativeHasField(long handle, String name) {
        return field(handle, name) != null;
    }

    /** The NVT code of DbxRecord: 0 absent, 1 boolean, 2 long, 4 string, 7 list. */
    @Implementation
    protected static int nativeGetFieldType(long handle, String name) {
        Object value = field(handle, name);
        // Only booleans, longs, strings and lists are told apart: any other value, such as the
        // doubles, dates and bytes the real datastore API also stores, gets code 7 here.
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Long ? 2
                : value instanceof String ? 4 : 7;
    }

    @Implementation
    protected static DbxValue nativeGetField(long handle, String name) {
        Object value = field(handle, name);
        if (!(value instanceof List)) {
            return value == null ? null : atom(value);
        }
        List<?> list = (List<?>) value;
        DbxAtom[] atoms = new DbxAtom[list.size()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = atom(list.get(i));
        }
        return (DbxValue) ShadowNativeLib.callback(DbxRecord.class, null, "createValue",
                new Class<?>[] { DbxAtom[].class }, (Object) atoms);
    }

    @Implementation
    protected static int nativeListSize(long handle, String name) {
        return ((List<?>) field(handle, name)).size();
    }

    @Implementation
    protected static DbxAtom nativeListGet(long handle, String name, int index) {
        return atom(((List<?>) field(handle, name)).get(index));
    }

    private static Object field(long handle, String name) {
        ShadowNativeDatastore.Ref record = ShadowNativeLib.get(handle);
        synchronized (record.store) {
            return record.fields().get(name);
        }
    }

    private static DbxAtom atom(Object value) {
        Class<?> type = value instanceof Boolean ? boolean.class : value instanceof Long ? long.class : String.class;
        return (DbxAtom) ShadowNativeLib.callback(DbxRecord.class, null, "createAtom", new Class<?>[] { type }, value);
    }
}
