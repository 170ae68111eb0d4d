/*
 * Runs DbxTable's native insert and query in Java over ShadowNativeDatastore's maps, with no
 * native core and no server.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (libDropboxSync.so) behind DbxTable: inserting records and
 * querying them by field values (see ShadowNativeDatastore for the data).
 */
@Implements(value = DbxTable.class, isInAndroidSdk = false)
public class ShadowDbxTable {
    @Implementation
    protected static boolean nativeIsValidId(String id) {
        return ShadowNativeDatastore.ID.matcher(id).matches();
    }

    @Implementation
    protected static long nativeInsertEmpty(long handle) {
        ShadowNativeDatastore.Ref table = ShadowNativeLib.get(handle);
        table.checkOpen();
        String id = UUID.randomUUID().toString().replace("-", "");
        synchronized (table.store) {
            table.store.table(table.table).put(id, new LinkedHashMap<String, Object>());
            table.store.changed();
        }
        return ShadowNativeLib.handle(new ShadowNativeDatastore.Ref(table, table.table, id));
    }

    @Implementation
    protected static long[] nativeQueryAll(long handle) {
        return nativeQuery(handle, new String[0], new long[0]);
    }

    /** The records whose fields equal all the given values. */
    @Implementation
    protected static long[] nativeQuery(long handle, String[] names, long[] values) {
        ShadowNativeDatastore.Ref table = ShadowNativeLib.get(handle);
        table.checkOpen();
        List<String> ids = new ArrayList<String>();
        synchronized (table.store) {
            records:
            for (Map.Entry<String, LinkedHashMap<String, Object>> record : table.store.table(table.table).entrySet()) {
                for (int i = 0; i < names.length; i++) {
                    if (!Objects.equals(record.getValue().get(names[i]), ShadowNativeLib.get(values[i]))) {
                        continue records;
                    }
                }
                ids.add(record.getKey());
            }
        }
        long[] handles = new long[ids.size()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = ShadowNativeLib.handle(new ShadowNativeDatastore.Ref(table, table.table, ids.get(i)));
        }
        return handles;
    }

    @Implementation
    protected static long nativeFree(long handle) {
        ShadowNativeLib.free(handle);
        return 0;
    }
}
