package com.dropbox.sync.android;

/**
 * Information about a datastore: its ID.
 */
public class DbxDatastoreInfo {
    public final String id;

    DbxDatastoreInfo(String id) {
        this.id = id;
    }
}
