package com.dropbox.sync.android;

import java.io.File;

/**
 * Base class for clients that work in an existing cache directory.
 */
abstract class CoreClient {
    private final File mCacheDir;

    protected CoreClient(File cacheDir) {
        // The directory is never created here; callers must create it first, or construction
        // throws.
        if (!cacheDir.exists()) {
            throw new IllegalArgumentException("Cache dir must exist before constructing a CoreClient");
        }
        mCacheDir = cacheDir;
    }

    /**
     * Gets the cache directory for this client.
     */
    protected File getCacheDir() {
        return mCacheDir;
    }

    /**
     * Gets the {@link Factory} for building this {@link CoreClient}.
     */
    abstract Factory getFactory();

    /**
     * Perform client shutdown.
     */
    abstract void shutDown(NativeException cause);

    /**
     * Builds {@link CoreClient CoreClients}.
     */
    public static abstract class Factory {

        public final String key() {
            // The key is the factory's runtime class name, so every instance of one Factory
            // subclass shares the same key.
            return getClass().getName();
        }

        public abstract CoreClient create(DbxAccount account, NativeApp app, File cacheDir)
                throws NativeException;

        /**
         * Get suffix of the cache dir to use for the {@link CoreClient}.
         */
        public abstract String getCacheDirSuffix();

    }

}
