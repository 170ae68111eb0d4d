/*
 * Holds a double as a DOUBLE atom that compares and tests equality by numeric value against both
 * other doubles and DbxLongValue, while any other value type is ordered by ValueType; the value
 * reaches the native layer through NativeValue.
 */
package com.dropbox.sync.android;

class DbxDoubleValue extends DbxAtom {

    public final double value;

    DbxDoubleValue(double value) {
        super(DbxFields.ValueType.DOUBLE, DbxFields.AtomType.DOUBLE);
        this.value = value;
    }

    @Override
    public double asDouble() {
        return value;
    }

    @Override
    public int compareTo(DbxValue right) {
        int valueDiff;
        if (right == null) {
            throw new NullPointerException();
        } else if (this == right) {
            valueDiff = 0;
        } else {
            double otherValue;
            if (right instanceof DbxDoubleValue) {
                otherValue = right.asDouble();
                if (value == otherValue) {
                    valueDiff = 0;
                } else {
                    valueDiff = value > otherValue ? 1 : -1;
                }
            } else if (right instanceof DbxLongValue) {
                // The long is widened to double before comparing, so 2.5 against a long 3 gives -1
                // and against a long 2 gives 1; longs beyond 2^53 can round when widened.
                otherValue = right.asLong();
                if (value == otherValue) {
                    valueDiff = 0;
                } else {
                    valueDiff = value > otherValue ? 1 : -1;
                }
            } else {
                valueDiff = valueType.compareTo(right.valueType);
            }
        }
        return valueDiff;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof DbxDoubleValue) {
            return value == ((DbxDoubleValue) other).asDouble();
        }
        // Matching compareTo, a double 3.0 equals a DbxLongValue of 3, so equality crosses the two
        // numeric classes.
        if (other instanceof DbxLongValue) {
            return value == ((DbxLongValue) other).asLong();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the IEEE bit pattern, folding its high word into the low word.
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >> 32));
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeDoubleAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeDoubleValue(value);
    }
}
