package com.dropbox.sync.android;

/**
 * The different types of atomic values (all but {@link DbxList}.)
 */
public enum DbxFields$AtomType {
    /**
     * Boolean value.
     */
    BOOLEAN,

    /**
     * 64-bit integer value.
     */
    LONG,

    /**
     * Floating point (double precision) value.
     */
    DOUBLE,

    /**
     * String value.
     */
    STRING,

    /**
     * Byte array value.
     */
    BYTES,

    /**
     * Date value.
     */
    DATE,
}
