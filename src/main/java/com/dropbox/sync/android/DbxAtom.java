/*
 * Base class for single scalar values. It keeps a non-null atom type alongside the value type held
 * by its parent, and its static factories choose the concrete subclass for each Java input type.
 */
package com.dropbox.sync.android;

import java.util.Date;

/** A type of {@link com.dropbox.sync.android.DbxValue} that represents a single scalar value. */
abstract class DbxAtom extends DbxValue {

    final DbxFields.AtomType mAtomType;

    protected DbxAtom(DbxFields.ValueType valueType, DbxFields.AtomType atomType) {
        super(valueType);

        if (atomType == null) throw new NullPointerException("Atom type can't be null.");
        mAtomType = atomType;
    }

    /** Returns the atom type for this value. */
    public DbxFields.AtomType atomType() {
        return mAtomType;
    }

    /**
     * Returns one of the two shared instances rather than allocating a new one.
     */
    public static DbxAtom create(boolean value) {
        return value ? DbxBooleanValue.TRUE : DbxBooleanValue.FALSE;
    }

    public static DbxAtom create(long value) {
        return new DbxLongValue(value);
    }

    /**
     * Only the millisecond timestamp from getTime is stored, so a null date fails at that call.
     */
    public static DbxAtom create(Date value) {
        return new DbxDateValue(value.getTime());
    }

    public static DbxAtom create(double value) {
        return new DbxDoubleValue(value);
    }

    public static DbxAtom create(String value) {
        return new DbxStringValue(value);
    }

    public static DbxAtom create(byte[] value) {
        return new DbxBytesValue(value);
    }

    abstract long getNativeAtom();
}
