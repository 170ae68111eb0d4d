/*
 * Static lookups against the "fileMetaTable" table in the linked account's default Dropbox
 * datastore. Both public queries go through queryFiles, which opens the datastore, runs a
 * field-equality query, turns each matching record into a MediaItem and then closes the datastore.
 * findByMd5 returns the first match by MD5, and hasUnsyncedFiles reports whether any record has
 * synced set to false.
 */
package com.norteren.mediapocket.app.datastore;

import android.content.Context;
import android.util.Log;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxList;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatastoreQuery {

    /**
     * Requires at least one record whose FileMD5 matches, because with an empty result the get(0)
     * call throws IndexOutOfBoundsException.
     */
    public static MediaItem findByMd5(String fileMd5, Context context) {
        DbxFields queryParams = new DbxFields().set("FileMD5", fileMd5);
        Log.v("DisplayItemService", "fileMd5 == " + fileMd5);
        List items = queryFiles(context, queryParams);
        return (MediaItem) items.get(0);
    }

    /**
     * Each call opens and closes its own datastore. Any exception is printed, and the list built
     * up to that point is returned, so a failure before the loop gives an empty list.
     */
    private static List queryFiles(Context context, DbxFields queryParams) {
        DbxDatastore datastore = null;
        List list = new ArrayList();
        try {
            DbxAccountManager accountManager = DropboxSyncHelper.getAccountManager(context);
            DbxAccount account = accountManager.getLinkedAccount();
            datastore = DbxDatastore.openDefault(account);

            DbxTable table = datastore.getTable("fileMetaTable");

            DbxTable.QueryResult results = table.query(queryParams);
            Iterator iterator = results.iterator();

            // The loop is bounded by the result count, and the iterator is advanced once per
            // record.
            int count = results.count();
            DbxRecord record = null;
            MediaItem it = null;
            for (int i = 0; i < count; i++) {
                record = (DbxRecord) iterator.next();
                Log.i("DisplayItemService", String.format("fileName = %s", record.getString("fileName")));

                // fileName fills both the file name and the display name. tagList is copied into a
                // plain list of strings.
                it = new MediaItem(record.getString("fileName"), record.getString("fileName"), record.getString("fileType"), toStringList(record.getList("tagList")), record.getString("FileMD5"), record.getString("fileCategory"));
                // url is optional on a record and is set only when the field exists, so otherwise
                // getUrl stays null.
                if (record.hasField("url"))
                    it.setUrl(record.getString("url"));
                list.add(it);
            }
            // Closes the datastore on the success path. The catch block also closes it if it was
            // opened.
            datastore.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            if (datastore != null) datastore.close();
        }
        return list;
    }

    /**
     * Copies each element by index as a string, so an empty DbxList gives an empty ArrayList.
     */
    private static List toStringList(DbxList dbxList) {
        List list = new ArrayList();
        int count = dbxList.size();
        for (int i = 0; i < count; i++) {
            list.add(dbxList.getString(i));
        }
        return list;
    }

    /**
     * True when at least one record has synced equal to false. A failed query returns an empty
     * list, so it also reports false.
     */
    public static boolean hasUnsyncedFiles(Context context) {
        DbxFields queryParams = new DbxFields().set("synced", false);
        List items = queryFiles(context, queryParams);
        if (items.size() > 0)
            return true;
        else
            return false;
    }
}
