package com.dropbox.sync.android;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A list field's value: a list of DbxAtom. The list is never changed once stored here.
 */
class DbxListValue extends DbxValue {

    static final DbxListValue EMPTY = new DbxListValue(Collections.emptyList());

    private final List mValues;

    DbxListValue(List values) {
        super(DbxFields.ValueType.LIST);
        mValues = values;
    }

    @Override
    public List asList() {
        return mValues;
    }

    /**
     * Lists compare element by element, and a list that is a prefix of another sorts first. Other
     * types order by the value-type enum.
     */
    @Override
    public int compareTo(DbxValue other) {
        if (!(other instanceof DbxListValue)) {
            return valueType.compareTo(other.valueType);
        }
        Iterator mine = mValues.iterator();
        Iterator theirs = ((DbxListValue) other).mValues.iterator();
        while (mine.hasNext() && theirs.hasNext()) {
            int diff = ((DbxAtom) mine.next()).compareTo((DbxAtom) theirs.next());
            if (diff != 0) {
                return diff;
            }
        }
        return mine.hasNext() ? 1 : theirs.hasNext() ? -1 : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DbxListValue && mValues.equals(((DbxListValue) other).mValues);
    }

    @Override
    public int hashCode() {
        return mValues.hashCode();
    }

    @Override
    public String toString() {
        return mValues.toString();
    }

    /**
     * The native list copies the atoms, which are freed here.
     */
    @Override
    long getNativeValue() {
        long[] atoms = new long[mValues.size()];
        try {
            for (int i = 0; i < atoms.length; i++) {
                atoms[i] = ((DbxAtom) mValues.get(i)).getNativeAtom();
            }
            return NativeValue.nativeListValue(atoms);
        } finally {
            for (long atom : atoms) {
                if (atom != 0) {
                    NativeValue.nativeFreeAtom(atom);
                }
            }
        }
    }
}
