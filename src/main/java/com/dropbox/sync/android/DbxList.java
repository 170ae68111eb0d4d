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
     * A new empty list in memory.
     */
    public DbxList() {
        this(new MemListOps());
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

    private static class MemListOps implements ListOps {
        private final List<DbxAtom> mList = new ArrayList<DbxAtom>();

        @Override
        public List toList() {
            return mList;
        }

        @Override
        public int listSize() {
            return mList.size();
        }

        @Override
        public void listClear() {
            mList.clear();
        }

        @Override
        public DbxAtom listGet(int index) {
            return mList.get(index);
        }

        @Override
        public void listAppend(DbxAtom value) {
            mList.add(value);
        }

        @Override
        public void listInsert(int index, DbxAtom value) {
            mList.add(index, value);
        }

        @Override
        public void listPut(int index, DbxAtom value) {
            mList.set(index, value);
        }

        @Override
        public void listDelete(int index) {
            mList.remove(index);
        }

        @Override
        public void listMove(int from, int to) {
            mList.add(to, mList.remove(from));
        }
    }
}
