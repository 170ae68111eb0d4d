package com.norteren.mediapocket.app.activity;

import android.view.View;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;

class DatastoreOpenClickListener implements View.OnClickListener {
	final DropboxLinkingActivity activity;

	 DatastoreOpenClickListener(
			DropboxLinkingActivity activity) {
		this.activity = activity;
	}

	/**
	 * Opens the default datastore for the linked account, syncs, waits 1000 ms, queries tags and
	 * fileMetaTable, then closes it, all on a worker thread so the screen stays responsive. The
	 * results land in the activity's fields.
	 */
	@Override
	public void onClick(View v) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				activity.account = activity.createAccountManager().getLinkedAccount();
				try {
					activity.datastore = DbxDatastore.openDefault(activity.account);
					activity.datastore.sync();
					Thread.sleep(1000);
					activity.tagsTable = activity.datastore.getTable("tags");
					activity.queryResult = activity.tagsTable.query();


					activity.fileMetaTable = activity.datastore.getTable("fileMetaTable");
					activity.fileMetaTable.query();

				} catch (DbxException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// closed on failure too, once it was opened
					if (activity.datastore != null)
						activity.datastore.close();
				}
			}
		}).start();
	}

}
