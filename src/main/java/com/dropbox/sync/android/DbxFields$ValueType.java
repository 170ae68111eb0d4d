package com.dropbox.sync.android;

/**
 * The different types of value a field can contain, including {@link DbxFields$AtomType} values
 * as well as {@link #LIST}.
 */
public enum DbxFields$ValueType {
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

    /**
     * An ordered list of values.
     */
    LIST,
}
