/*
 * Holds a timestamp as a long of milliseconds since the epoch, as java.util.Date reads it, and
 * acts as a DATE atom: it orders and hashes by that long, prints it through Date, and passes it to
 * the native layer through NativeValue.
 */
package com.dropbox.sync.android;

import java.util.Date;

class DbxDateValue extends DbxAtom {

    public final long value;

    DbxDateValue(long value) {
        super(DbxFields.ValueType.DATE, DbxFields.AtomType.DATE);
        this.value = value;
    }

    @Override
    public Date asDate() {
        return new Date(value);
    }

    @Override
    public int compareTo(DbxValue right) {
        int valueDiff;
        if (right == null) {
            throw new NullPointerException();
        } else if (this == right) {
            valueDiff = 0;
        } else if (!(right instanceof DbxDateValue)) {
            // A date never compares equal to another value type; the order then comes from the
            // ValueType constants' declaration order, since enum compareTo compares ordinals.
            valueDiff = valueType.compareTo(right.valueType);
        } else {
            long otherValue = ((DbxDateValue) right).value;
            if (value == otherValue) {
                valueDiff = 0;
            } else {
                valueDiff = value > otherValue ? 1 : -1;
            }
        }
        return valueDiff;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DbxDateValue)) {
            return false;
        }
        return value == ((DbxDateValue) other).value;
    }

    @Override
    public int hashCode() {
        // Folds the upper 32 bits into the lower ones, so timestamps that differ only in their
        // high bits still hash apart.
        return (int) (value ^ (value >> 32));
    }

    @Override
    public String toString() {
        return new Date(value).toString();
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeTimestampAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeTimestampValue(value);
    }
}
