/*
 * Opens the linked account's default datastore, walks every fileMetaTable record once, sets a
 * category where the extension maps to an image, video or audio MIME type, and syncs before
 * closing.
 */
package com.norteren.mediapocket.app.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxRecord;

/**
 * Tabs list the fileMetaTable records by "fileCategory"; this gives the records that lack it the
 * category their fileType's MIME type names, so they show up.
 */
public class CategoryUpdater {

	public void updateCategoryIfNeeded(Context context) {
		DbxDatastore datastore = null;
		try {
			datastore = DbxDatastore.openDefault(DropboxSyncHelper.getAccountManager(context).getLinkedAccount());
			for (DbxRecord record : datastore.getTable("fileMetaTable").query()) {
				// Records that already have a category keep it; records without a type can't be
				// looked up.
				if (record.hasField("fileCategory") || !record.hasField("fileType"))
					continue;
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						record.getString("fileType").toLowerCase());
				// Unknown extensions stay uncategorized and are tried again on the next run.
				if (mimeType == null)
					continue;
				if (mimeType.startsWith("image/"))
					record.set("fileCategory", "photo");
				else if (mimeType.startsWith("video/"))
					record.set("fileCategory", "video");
				else if (mimeType.startsWith("audio/"))
					record.set("fileCategory", "audio");
			}
			// Pushes the local changes; records with other MIME types were left untouched.
			datastore.sync();
		} catch (DbxException e) {
			e.printStackTrace();
		} finally {
			if (datastore != null)
				datastore.close();
		}
	}
}
