package com.dropbox.sync.android;

import java.util.Date;
import java.util.List;

/**
 * The base of all field values. Every accessor here throws WrongValueType, so a subclass answers
 * only for the accessors it overrides.
 */
abstract class DbxValue implements Comparable<DbxValue> {
    
    final DbxFields.ValueType valueType;

     
    protected DbxValue(DbxFields.ValueType valueType) {
        // Every value must have a type; valueType() never returns null.
        if (valueType == null) throw new NullPointerException("ValueType can't be null.");
        this.valueType = valueType;
    }

    /** Returns the type of this value. */
    public DbxFields.ValueType valueType() {
        return valueType;
    }

    /*
     * Factory methods
     */

    /** Returns a boolean value. */
    public static DbxValue create(boolean val) {
        // Booleans reuse two shared instances instead of allocating.
        return val ? DbxBooleanValue.TRUE : DbxBooleanValue.FALSE;
    }

    /** Returns a 64-bit integer value. */
    public static DbxValue create(long val) {
        return new DbxLongValue(val);
    }

    /** Returns a date value with millisecond precision. */
    public static DbxValue create(Date date) {
        // Only the millisecond count is kept: a Date 1500 ms after the epoch becomes 1500. A null
        // date throws NullPointerException here.
        return new DbxDateValue(date.getTime());
    }

    /** Returns a double-precision floating point value. */
    public static DbxValue create(double val) {
        return new DbxDoubleValue(val);
    }

    /** Returns a string value. */
    public static DbxValue create(String val) {
        return new DbxStringValue(val);
    }

    /** Returns a binary value. */
    public static DbxValue create(byte[] val) {
        return new DbxBytesValue(val);
    }

    /** Returns a list-of-values value. */
    public static DbxValue create(List val) {
        return new DbxListValue(val);
    }

    /*
     * Generic accessors
     */

    /** If this value holds a boolean, returns that boolean;  otherwise throws
     * {@link DbxFields.WrongValueType}. */
    public boolean asBoolean() {
        // The type passed is the requested one, BOOLEAN here, not this value's own type.
        throw new DbxFields.WrongValueType(DbxFields.ValueType.BOOLEAN);
    }

    /** If this value holds a long, returns that long;  otherwise throws {@link DbxFields.WrongValueType}. */
    public long asLong() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.LONG);
    }

    /**
     * If this value holds a date, returns a {@link Date} representing that date, with
     * millisecond precision;  otherwise throws {@link DbxFields.WrongValueType}.
     */
    public Date asDate() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.DATE);
    }

    /** If this value holds a double, returns that double;  otherwise throws {@link DbxFields.WrongValueType}. */
    public double asDouble() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.DOUBLE);
    }

    /** If this value holds a string, returns that string;  otherwise throws {@link DbxFields.WrongValueType}. */
    public String asString() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.STRING);
    }

    /** If this value contains binary data, returns that data as a byte[ ];  otherwise throws {@link DbxFields.WrongValueType}. */
    public byte[] asBytes() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.BYTES);
    }

    /** If this value holds a list of {@link DbxValue}s, returns that list;
     * otherwise throws {@link DbxFields.WrongValueType}.
     */
    public List asList() {
        throw new DbxFields.WrongValueType(DbxFields.ValueType.LIST);
    }

    abstract long getNativeValue();
}
