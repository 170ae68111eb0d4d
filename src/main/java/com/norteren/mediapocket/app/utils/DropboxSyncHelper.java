/*
 * Holds the one Dropbox key pair and builds the account manager from it; every datastore method
 * opens the linked account's default datastore, works on fileMetaTable, then closes it in finally
 * so a failure never leaves it open. deleteRecords and markSynced share changeRecords and differ
 * only in its flag.
 */
package com.norteren.mediapocket.app.utils;

import android.content.Context;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxRecord;
import com.norteren.mediapocket.app.datastore.DatastoreQuery;

/**
 * The app's one Dropbox configuration and the record-level changes to the datastore table
 * "fileMetaTable".
 */
public class DropboxSyncHelper {

	/**
	 * Every DbxAccountManager.getInstance call must pass this same pair: a second, different pair
	 * throws ConfigurationMismatchException.
	 */
	public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	/**
	 * Extra keys for the account and a file's path.
	 */
	public static final String ACCOUNT_KEY = "account";
	public static final String FILE_PATH_KEY = "filePath";

	/**
	 * Extras of the "com.example.file.uploadinfo" broadcast.
	 */
	public static final String FILE_NAME_KEY = "fileName";
	public static final String SIZE_TRANSFERRED_KEY = "sizeTransferred";
	public static final String PROGRESS_KEY = "progress";
	public static final String SYNC_STATUS_KEY = "syncStatus";

	public static DbxAccountManager getAccountManager(Context context) {
		// The application context is passed, so the manager holds no reference to an activity.
		return DbxAccountManager.getInstance(context.getApplicationContext(), APP_KEY, APP_SECRET);
	}

	/**
	 * Shuts down the linked account's file system; does nothing while no account is linked.
	 */
	public static void shutDownFileSystem(Context context) {
		DbxAccountManager accountManager = getAccountManager(context);
		// Without a linked account there is no file system to shut down.
		if (accountManager.hasLinkedAccount())
			DbxFileSystem.forAccount(accountManager.getLinkedAccount()).shutDown();
	}

	public static boolean hasUnsynced(Context context) {
		return DatastoreQuery.hasUnsyncedFiles(context);
	}

	/**
	 * Whether a record with this MD5 is marked synced; false when the datastore can't be read.
	 */
	public static boolean isSynced(Context context, String md5) {
		DbxDatastore datastore = null;
		try {
			datastore = DbxDatastore.openDefault(getAccountManager(context).getLinkedAccount());
			// Both fields must match, so a record with this MD5 that is not yet synced counts as
			// false.
			return datastore.getTable("fileMetaTable")
					.query(new DbxFields().set("FileMD5", md5).set("synced", true)).count() > 0;
		} catch (DbxException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (datastore != null)
				datastore.close();
		}
	}

	/**
	 * Marks every record with this MD5 synced, so uploads skip it and downloads list it.
	 */
	public static void markSynced(Context context, String md5) {
		// Matches on FileMD5 alone, so duplicates with the same content are all marked.
		changeRecords(context, new DbxFields().set("FileMD5", md5), false);
	}

	public static void updateFileCategories(Context context) {
		new CategoryUpdater().updateCategoryIfNeeded(context);
	}

	/**
	 * Deletes the fileMetaTable records that match every field of query.
	 */
	public static void deleteRecords(Context context, DbxFields query) {
		changeRecords(context, query, true);
	}

	/**
	 * Deletes the fileMetaTable records that match every field of query, or marks them synced.
	 */
	private static void changeRecords(Context context, DbxFields query, boolean delete) {
		DbxDatastore datastore = null;
		try {
			datastore = DbxDatastore.openDefault(getAccountManager(context).getLinkedAccount());
			// Only records equal to every field in query are returned.
			for (DbxRecord record : datastore.getTable("fileMetaTable").query(query)) {
				if (delete)
					record.deleteRecord();
				else
					record.set("synced", true);
			}
			// Syncing sends the deletions or marks on to Dropbox before the datastore closes.
			datastore.sync();
		} catch (DbxException e) {
			e.printStackTrace();
		} finally {
			if (datastore != null)
				datastore.close();
		}
	}
}
