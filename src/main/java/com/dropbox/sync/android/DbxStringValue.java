/*
 * Wraps a non-null Java string as a string atom, comparing, hashing and printing it by its text,
 * and passes that text to native code as either a list atom or a field value.
 */
package com.dropbox.sync.android;

class DbxStringValue extends DbxAtom {

    public final String value;

    DbxStringValue(String value) {
        super(DbxFields.ValueType.STRING, DbxFields.AtomType.STRING);
        if (value == null) throw new NullPointerException("String value can't be null.");
        this.value = value;
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    public int compareTo(DbxValue value) {
        if (value == null) throw new NullPointerException();
        // A value of another class is ordered only by its value type, so text is compared just
        // between two string values.
        return this == value ? 0 : !(value instanceof DbxStringValue) ?
                valueType.compareTo(value.valueType) :
                this.value.compareTo(((DbxStringValue)value).value);
    }

    @Override
    public boolean equals(Object object) {
        return this == object ? true : (!(object instanceof DbxStringValue)) ? false :
            value.equals(((DbxStringValue)object).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    long getNativeAtom() {
        // Each call makes a new native handle, which the record's list methods free in a finally
        // block.
        return NativeValue.nativeStringAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeStringValue(value);
    }

}
