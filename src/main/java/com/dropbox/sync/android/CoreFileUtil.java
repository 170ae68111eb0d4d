package com.dropbox.sync.android;

import java.io.File;

/**
 * File utilities for the cache directories.
 */
class CoreFileUtil {

    private static final String TAG = CoreFileUtil.class.getName();

    /**
     * Recursively deletes anything in the directory, including the root.
     * Items that can't be deleted are logged, and <code>false</code> is returned.
     */
    public static boolean recursiveDelete(File f) {
        boolean result = true;
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                // The non-short-circuit & makes every child get a delete attempt even after an
                // earlier failure.
                result = recursiveDelete(child) & result;
            }
        }
        // A path that does not exist counts as deleted and leaves result unchanged.
        if (f.exists() && !f.delete()) {
            CoreLogger.getGlobal().e(TAG, "Unable to delete item: " + f);
            result = false;
        }
        return result;
    }

    public static void prepCacheDirectory(File cacheDir) {
        if (cacheDir.exists()) {
            if (!cacheDir.isDirectory()) {
                // A regular file at the cache path is deleted and the directory made in its place.
                // Failing either throws.
                if (!cacheDir.delete()) {
                    throw CoreLogger.getGlobal().logAndThrow(TAG, new RuntimeException(
                            "File is in the way of cache directory: " + cacheDir));
                }
                if (!cacheDir.mkdirs()) {
                    throw CoreLogger.getGlobal().logAndThrow(TAG, new RuntimeException(
                            "Unable to create cache directory: " + cacheDir));
                }
            }
        } else {
            // mkdirs also creates any missing parent directories.
            if (!cacheDir.mkdirs()) {
                throw CoreLogger.getGlobal().logAndThrow(TAG, new RuntimeException(
                        "Unable to create cache directory: " + cacheDir));
            }
        }
    }

}
