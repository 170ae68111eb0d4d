/*
 * Converts a map of record fields into parallel arrays of checked field names and native long
 * handles, and frees such handles. It also declares native methods that take lists, blobs,
 * integers, booleans, doubles, strings and timestamps, each in a Value and an Atom form, and
 * return a long. The static block loads the library before any of these natives is used.
 */
package com.dropbox.sync.android;

import java.util.Map;

class NativeValue {
    static {
        NativeLib.ensureLoaded();
    }

    /**
     * Walks entrySet twice and relies on both walks visiting entries in the same order, so keys[i]
     * pairs with values[i]. Both arrays need at least fields.size() slots. Names pass
     * checkFieldName, and a null DbxValue stores handle 0.
     */
    static void fillFieldMap(String[] keys, long[] values, Map<String, DbxValue> fields) {
        int i = 0;
        for (Map.Entry<String, DbxValue> field : fields.entrySet())
        {
            keys[i++] = DbxFields.checkFieldName(field.getKey());
        }
        i = 0;
        for (Map.Entry<String, DbxValue> field : fields.entrySet())
        {
            DbxValue d = field.getValue();
            values[i++] = d != null ? d.getNativeValue() : 0;
        }
    }

    /**
     * Passes every slot, including any 0 stored by fillFieldMap, to nativeFreeValue.
     */
    static void freeNativeValues(long[] values) {
        for (long value : values) {
            nativeFreeValue(value);
        }
    }

    static native long nativeListValue(long[] values);
    static native long nativeBlobValue(byte[] bytes);
    static native long nativeBlobAtom(byte[] bytes);
    static native long nativeFreeValue(long value);
    static native long nativeFreeAtom(long value);
    static native long nativeIntegerValue(long value);
    static native long nativeIntegerAtom(long value);
    static native long nativeBooleanValue(boolean value);
    static native long nativeBooleanAtom(boolean value);
    static native long nativeDoubleValue(double value);
    static native long nativeDoubleAtom(double value);
    static native long nativeStringValue(String value);
    static native long nativeStringAtom(String value);
    static native long nativeTimestampValue(long value);
    static native long nativeTimestampAtom(long value);
}
