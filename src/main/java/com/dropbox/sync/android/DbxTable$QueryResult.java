package com.dropbox.sync.android;

import java.util.Iterator;
import java.util.List;

/**
 * The result of a query.
 */
public class DbxTable$QueryResult implements Iterable<DbxRecord> {

    /**
     * The table these records came from.
     */
    final DbxTable table;
    private final List<DbxRecord> mList;

     
    DbxTable$QueryResult(DbxTable table, List<DbxRecord> list) {
        this.table = table;
        // The list is stored as given, so asList returns this same instance.
        this.mList = list;
    }

    /** Returns true if the query had any results, false otherwise. */
    public boolean hasResults() {
        return !mList.isEmpty();
    }

    /** Returns the number of results in this query. */
    public int count() {
        return mList.size();
    }

    public Iterator<DbxRecord> iterator() {
        return mList.iterator();
    }

    /**
     * Returns the list of records in this query result.
     * If {@link #hasResults} is false, the list will be empty.
     */
    public List<DbxRecord> asList() {
        return mList;
    }

    public boolean equals(Object o) {
        if (null == o) {
            throw new NullPointerException();
        } else {
            if (this == o)
              return true; 
            // Results are equal when their record lists are equal in order; the table is not
            // compared.
            return !(o instanceof DbxTable$QueryResult) 
                ? false 
                : mList.equals(((DbxTable$QueryResult)o).mList);
        }
    }

    public int hashCode() {
        return mList.hashCode();
    }

    public String toString() {
        return mList.toString();
    }
}
