package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * ListOps implementation for in-memory lists stored in fields. Each write
 * replaces the field with a modified copy of the list.
 */
class DbxFields$MemFieldListOps implements DbxList$ListOps {
    private final String mName;
    final DbxFields owner;

    DbxFields$MemFieldListOps(DbxFields owner, String name) {
        this.owner = owner;
        // The name is validated once here. An invalid name fails when the view is built, not on
        // first use.
        this.mName = DbxFields.checkFieldName(name);
    }

    @Override
    public List toList() {
        synchronized (owner) {
            // Both lookups run under the owner's lock, so the field cannot disappear between them.
            // An absent field reads as an empty list.
            return owner.getValue(mName) == null
                    ? (List) Collections.emptyList() : owner.getValue(mName).asList();
        }
    }

    @Override
    public int listSize() {
        synchronized (owner) {
            DbxValue value = owner.getValue(mName);
            return value == null ? 0 : value.asList().size();
        }
    }

    @Override
    public void listClear() {
        // This check also runs again inside owner.set(). Clearing stores an empty LIST rather than
        // removing the field.
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            owner.set(mName, DbxListValue.EMPTY);
        }
    }

    @Override
    public DbxAtom listGet(int index) {
        synchronized (owner) {
            DbxValue value = owner.getValue(mName);
            // A missing field acts as an empty list, so every index is out of range.
            if (value == null) {
                throw new IndexOutOfBoundsException();
            }
            return (DbxAtom) value.asList().get(index);
        }
    }

    @Override
    public void listAppend(DbxAtom value) {
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            DbxValue oldFieldVal = owner.getValue(mName);
            if (oldFieldVal == null) {
                owner.set(mName, DbxValue.create(Collections.singletonList(value)));
            } else {
                // The stored list is never mutated. Edits build a copy and store it, leaving
                // earlier snapshots from fieldMap() unchanged.
                List list = new ArrayList(oldFieldVal.asList());
                list.add(value);
                owner.set(mName, DbxValue.create(list));
            }
        }
    }

    @Override
    public void listInsert(int index, DbxAtom value) {
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            DbxValue oldFieldVal = owner.getValue(mName);
            if (oldFieldVal == null) {
                // On a missing field only index 0 is valid, which creates a one-element list.
                if (index != 0) {
                    throw new IndexOutOfBoundsException();
                }
                owner.set(mName, DbxValue.create(Collections.singletonList(value)));
            } else {
                List list = new LinkedList(oldFieldVal.asList());
                list.add(index, value);
                owner.set(mName, DbxValue.create(list));
            }
        }
    }

    @Override
    public void listPut(int index, DbxAtom value) {
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            if (owner.getValue(mName) == null) {
                throw new IndexOutOfBoundsException();
            }
            List list = new ArrayList(owner.getValue(mName).asList());
            list.set(index, value);
            owner.set(mName, DbxValue.create(list));
        }
    }

    @Override
    public void listDelete(int index) {
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            if (owner.getValue(mName) == null) {
                throw new IndexOutOfBoundsException();
            }
            List list = new LinkedList(owner.getValue(mName).asList());
            list.remove(index);
            owner.set(mName, DbxValue.create(list));
        }
    }

    @Override
    public void listMove(int from, int to) {
        owner.checkBeforeWrite(mName);
        synchronized (owner) {
            if (owner.getValue(mName) == null) {
                throw new IndexOutOfBoundsException();
            }
            // Equal indices leave the field untouched, so no write is stored.
            if (from == to) {
                return;
            }
            List list = new LinkedList(owner.getValue(mName).asList());
            // Example: from=1, to=3 on [a,b,c,d] saves b, shifts to [a,c,d,d], then sets index 3,
            // giving [a,c,d,b]. A bad 'from' throws in get() before anything is stored.
            int delta = from < to ? 1 : -1;
            DbxAtom temp = (DbxAtom) list.get(from);
            // Shift the elements between the two positions by one towards 'from'.
            for (int i = from; i != to; i += delta) {
                list.set(i, list.get(i + delta));
            }
            list.set(to, temp);
            owner.set(mName, DbxValue.create(list));
        }
    }
}
