package com.dropbox.sync.android;

class DbxLongValue extends DbxAtom {

    public final long value;

    DbxLongValue(long value) {
        super(DbxFields.ValueType.LONG, DbxFields.AtomType.LONG);
        this.value = value;
    }

    @Override
    public long asLong() {
        return value;
    }

    /**
     * Longs compare numerically with both longs and doubles, mirroring DbxDoubleValue. Any other
     * type orders by the value-type enum.
     */
    @Override
    public int compareTo(DbxValue right) {
        if (right instanceof DbxLongValue) {
            long otherValue = right.asLong();
            return value == otherValue ? 0 : value > otherValue ? 1 : -1;
        } else if (right instanceof DbxDoubleValue) {
            return -right.compareTo(this);
        }
        return valueType.compareTo(right.valueType);
    }

    /**
     * Also equal to a DbxDoubleValue of the same number, e.g. 3 equals 3.0.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof DbxLongValue) {
            return value == ((DbxLongValue) other).value;
        }
        return other instanceof DbxDoubleValue && other.equals(this);
    }

    /**
     * Hashes like the DbxDoubleValue of the same number, since the two can be equal.
     */
    @Override
    public int hashCode() {
        return new DbxDoubleValue(value).hashCode();
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeIntegerAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeIntegerValue(value);
    }
}
