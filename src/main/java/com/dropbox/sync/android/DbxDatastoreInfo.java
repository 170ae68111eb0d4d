package com.dropbox.sync.android;

/**
 * Information about a datastore: its ID. Two infos with the same ID are equal.
 */
public class DbxDatastoreInfo {
    public final String id;

    DbxDatastoreInfo(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DbxDatastoreInfo && id.equals(((DbxDatastoreInfo) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "DbxDatastoreInfo(" + id + ")";
    }
}
