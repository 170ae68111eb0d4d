/*
 * Maps the integer error codes reported by native code to named constants, each with a category
 * and a readable description. Codes are grouped by range: zero and small negatives are global, and
 * the -2000, -3000, -4000 and -5000 ranges hold API usage, recoverable system, network and invalid
 * path errors. A SparseArray keyed by code is built once at class initialization and backs both
 * lookups, which fall back instead of returning null for unknown codes.
 */
package com.dropbox.sync.android;

import android.util.SparseArray;

enum DbxError {
    /**
     * NONE uses code 0 and is the only constant that isn't negative; it is still indexed, so
     * looking up 0 yields NONE and not a fallback.
     */
    NONE          (0, Category.GLOBAL, "No error"),
    SYSTEM       (-1, Category.GLOBAL, "System error"),
    MEMORY       (-2, Category.GLOBAL, "Out of memory"),
    CACHE        (-3, Category.GLOBAL, "Cache error"),
    BADFILE      (-4, Category.GLOBAL, "Bad file handle"),
    CACHEVER     (-5, Category.GLOBAL, "Bad cache version"),
    INTERNAL     (-6, Category.GLOBAL, "Internal state error"),
    SHUTDOWN     (-7, Category.GLOBAL, "Already shut down"),
    CLOSED       (-8, Category.GLOBAL, "Already closed"),
    DELETED      (-9, Category.GLOBAL, "Deleted"),

    /* API usage errors */
    USAGE      (-2000, Category.API_USAGE, "Incorrect API usage"),
    INVALID    (-2001, Category.API_USAGE, "Invalid parameter"),
    NOTFOUND   (-2002, Category.API_USAGE, "Path doesn't exist"),
    EXISTS     (-2003, Category.API_USAGE, "File already exists"),
    ALREADYOPEN(-2004, Category.API_USAGE, "File is already open"),
    PARENT     (-2005, Category.API_USAGE, "Parent path doesn't exist or isn't a directory"),
    NOTEMPTY   (-2006, Category.API_USAGE, "Directory isn't empty"),
    NOTCACHED  (-2007, Category.API_USAGE, "File isn't in cache"),
    DISALLOWED (-2008, Category.API_USAGE, "App is not allowed access"),
    NO_THUMB   (-2009, Category.API_USAGE, "No thumbnail is available"),
    INDEX      (-2010, Category.API_USAGE, "Index is out of bounds"),
    TYPE       (-2011, Category.API_USAGE, "Value is of the wrong type"),
    SIZE_LIMIT (-2012, Category.API_USAGE, "Size limit exceeded"),

    /* Recoverable system errors */
    MISCSYSTEM (-3000, Category.RECOVERABLE_SYSTEM, "Miscellaneous system error"),
    DISKSPACE  (-3001, Category.RECOVERABLE_SYSTEM, "Out of disk space"),

    /* Server/network errors */
    NETWORK    (-4000, Category.NETWORK, "Network error"),
    TIMEOUT    (-4001, Category.NETWORK, "Network timeout"),
    CONNECTION (-4002, Category.NETWORK, "No network connection"),
    SSL        (-4003, Category.NETWORK, "SSL error"),
    SERVER     (-4004, Category.NETWORK, "Server error"),
    AUTH       (-4005, Category.NETWORK, "Not authenticated"),
    QUOTA      (-4006, Category.NETWORK, "Quota exceeded"),

    /* Invalid path errors */
    UTF8_ERROR       (-5001, Category.INVALID_PATH, "Illegal UTF-8 encoding"),
    RESERVED_NAME    (-5002, Category.INVALID_PATH, "Filename reserved"),
    ASTRAL_PLANE     (-5003, Category.INVALID_PATH, "Illegal character (outside the BMP)"),
    SURROGATE        (-5004, Category.INVALID_PATH, "Illegal character (surrogate pair codepoint)"),
    NONCHARACTER     (-5005, Category.INVALID_PATH, "Illegal character (byte order mark)"),
    ENDS_WITH_SPACE  (-5006, Category.INVALID_PATH, "Path component tends with space"),
    DOT              (-5007, Category.INVALID_PATH, "'.' isn't a legal path component"),
    DOTDOT           (-5008, Category.INVALID_PATH, "'..' isn't a legal path component"),
    BACKSLASH        (-5009, Category.INVALID_PATH, "Backslash in path"),
    SLASHSLASH       (-5010, Category.INVALID_PATH, "Empty component or double slash"),
    COMPONENT_LENGTH (-5011, Category.INVALID_PATH, "Path component longer than 255 characters"),
    PATH_OUT_OF_MEMORY(-5012, Category.INVALID_PATH, "Insufficient memory to allocate path"),
    PATH_NULL        (-5013, Category.INVALID_PATH, "Path value is null");

    /**
     * Categories of DbxError values.
     */
    enum Category {
        GLOBAL,
        API_USAGE,
        RECOVERABLE_SYSTEM,
        NETWORK,
        INVALID_PATH;
    }


    /**
     * The code as native code reports it; it is the key in sInstancesByCode.
     */
    private final int mNativeCode;
    private final Category mCategory;
    private final String mDescription;

    /**
     * Built by a static initializer that runs after all constants exist, so values() is complete
     * here; an enum constructor can't read this static field, which is why the map isn't filled
     * from the constructor.
     */
    private static final SparseArray<DbxError> sInstancesByCode =
            makeErrorCodeMap();

    private DbxError(int nativeCode, Category category, String description) {

        mNativeCode = nativeCode;
        mCategory = category;
        mDescription = description;

    }

    /**
     * Reverse-mapping lookup
     */
    private static SparseArray<DbxError> makeErrorCodeMap() {
        // The capacity is only an initial size hint. Every listed code is distinct, so no put
        // replaces an earlier entry; a duplicated code would leave only the later constant
        // reachable by lookup.
        SparseArray<DbxError> errs = new SparseArray<DbxError>(values().length);
        for (DbxError err : values()) {
            errs.put(err.getNativeCode(), err);
        }
        return errs;
    }

    int getNativeCode() {
        return mNativeCode;
    }

    public Category getCategory() {
        return mCategory;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Unknown codes fall back to the code's decimal text, e.g. -4001 gives "Network timeout" while
     * -42 gives "-42".
     */
    static String getErrorDescription(int nativeCode) {
        DbxError found = sInstancesByCode.get(nativeCode);
        return found != null ? found.getDescription() : Integer.toString(nativeCode);
    }

    /**
     * Unknown codes map to INTERNAL, so callers always get a constant; e.g. -4005 gives AUTH but
     * -9999 gives INTERNAL.
     */
    static DbxError fromNative(int nativeCode) {
        DbxError found = sInstancesByCode.get(nativeCode);
        return found != null ? found : INTERNAL;
    }
}
