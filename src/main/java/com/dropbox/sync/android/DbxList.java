package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of atoms: a view of a list field, or a new list kept in memory until it is set
 * into a field. Every call goes through the list's ListOps.
 */
public class DbxList {

    /**
     * The operations behind a list, on a record field or in memory.
     */
    interface ListOps {
        List toList();
        int listSize();
        void listClear();
        DbxAtom listGet(int index);
        void listAppend(DbxAtom value);
        void listInsert(int index, DbxAtom value);
        void listPut(int index, DbxAtom value);
        void listDelete(int index);
        void listMove(int from, int to);
    }

    private final ListOps mOps;

    /**
     * A new empty list in memory: the list field of a DbxFields of its own.
     */
    public DbxList() {
        this(new DbxFields.MemFieldListOps(new DbxFields(), "list"));
    }

    DbxList(ListOps ops) {
        mOps = ops;
    }

    public int size() {
        return mOps.listSize();
    }

    /**
     * @throws DbxFields.WrongValueType if the element is not a string
     */
    public String getString(int index) {
        return mOps.listGet(index).asString();
    }

    public void add(String value) {
        mOps.listAppend(DbxAtom.create(value));
    }

    /**
     * A copy of the elements, so later changes to this list don't reach a field set from it.
     */
    List toList() {
        return new ArrayList(mOps.toList());
    }
}
