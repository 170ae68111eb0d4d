package com.dropbox.sync.android;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core (libDropboxSync.so) behind NativeDatastoreManager: the manager of
 * one account opens each datastore once, however often the caller opens it, and reads it from the
 * user's data on the remote service (RemoteStandIn).
 */
@Implements(value = NativeDatastoreManager.class, isInAndroidSdk = false)
public class ShadowNativeDatastoreManager {
    /** What a manager handle names: the user's datastores folder and the open datastores. */
    static final class Manager {
        final File dir;
        final Map<String, ShadowNativeDatastore.Store> stores = new HashMap<String, ShadowNativeDatastore.Store>();

        Manager(File dir) {
            this.dir = dir;
        }
    }

    @Implementation
    protected long nativeInit(long app, String path) {
        String uid = ShadowNativeLib.<ShadowNativeApp.App>get(app).uid;
        return ShadowNativeLib.handle(new Manager(new File(RemoteStandIn.userDir(uid), "datastores")));
    }

    @Implementation
    protected static long nativeOpenOrCreateDs(long handle, String id) {
        Manager manager = ShadowNativeLib.get(handle);
        synchronized (manager) {
            ShadowNativeDatastore.Store store = manager.stores.get(id);
            if (store == null) {
                store = new ShadowNativeDatastore.Store(new File(manager.dir, id));
                manager.stores.put(id, store);
            }
            return ShadowNativeLib.handle(new ShadowNativeDatastore.Ref(store, null, null));
        }
    }

    @Implementation
    protected static void nativeFree(long handle) {
        ShadowNativeLib.free(handle);
    }
}
