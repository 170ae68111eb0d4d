/*
 * Boolean scalar value held in two shared instances. It orders false before true and is passed to
 * native code through the two native conversion methods.
 */
package com.dropbox.sync.android;

class DbxBooleanValue extends DbxAtom {

    static final DbxBooleanValue TRUE = new DbxBooleanValue(true);
    static final DbxBooleanValue FALSE = new DbxBooleanValue(false);

    public final boolean value;

    /**
     * Private, so TRUE and FALSE are the only instances that ever exist.
     */
    private DbxBooleanValue(boolean value) {
        super(DbxFields.ValueType.BOOLEAN, DbxFields.AtomType.BOOLEAN);
        this.value = value;
    }

    @Override
    public boolean asBoolean() {
        return value;
    }

    public int compareTo(DbxValue other) {
        if (other == null) throw new NullPointerException();
        if (this == other) return 0;

        // Values of another kind are ordered by their value types alone.
        if (!(other instanceof DbxBooleanValue)) {
            return valueType.compareTo(other.valueType);
        }

        boolean otherValue = other.asBoolean();
        if (value == otherValue) return 0;

        // The values differ here, so false sorts first: false against true gives -1.
        return (value == false) ? -1 : 1;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DbxBooleanValue)) return false;
        return value == ((DbxBooleanValue) obj).value;
    }

    public int hashCode() {
        return (value) ? 1169740999 : -873369085;
    }

    public String toString() {
        return Boolean.toString(value);
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeBooleanAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeBooleanValue(value);
    }
}
