/*
 * Carries out a confirmed delete for each item in the action mode's selection. For each item it
 * removes the local file, asks TabNavigation to delete the metadata and the remote copy, and drops
 * the item from mediaItems. The adapter is then reset and refiltered with the current search text,
 * so only the remaining items are shown.
 */
package com.norteren.mediapocket.app.activity;

import android.content.DialogInterface;
import android.net.Uri;

import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.AppUtils;

import java.io.File;
import java.util.Iterator;

class DeleteConfirmListener implements DialogInterface.OnClickListener{
            
		ActionModeCallback actionModeCallback;
		DeleteConfirmListener(ActionModeCallback actionModeCallback){
			this.actionModeCallback = actionModeCallback;
		}
            public void onClick(DialogInterface dialog, int id) {

            	MediaItem mediaItem ;
            	String displayName = null;
            	String type= null;
            	String md5= null;
            	String category= null;
            	long dateAdded=0L;
            	String path = null;

            	for (Iterator iterator = actionModeCallback.items.iterator(); iterator.hasNext();) {
            		mediaItem = (MediaItem) iterator.next();

            		type = mediaItem.getType();
            		displayName = mediaItem.getDisplayName();
            		md5 = mediaItem.getMd5();
            		category = mediaItem.getCategory();
            		dateAdded = mediaItem.getDateAdded();

            		// The path is built from the hash and the type.
            		path = AppUtils.buildFilePath(md5, type);

            		File localFile = new File(path);
            		// delete() returns false instead of throwing when the file is absent, and the
            		// result is ignored, so the metadata and remote deletion go ahead either way.
            		localFile.delete();
            		Uri fileUri = Uri.fromFile(localFile);

            		actionModeCallback.navigation.deleteFileMeta(displayName, md5,type);


            		actionModeCallback.navigation.deleteRemoteFile(displayName);

            		actionModeCallback.navigation.mediaItems.remove(mediaItem);
            	}
            	// Reset, then refilter with the current search text, so removed items drop out
            	// while the search stays applied.
            	actionModeCallback.navigation.adapter.resetItems();
            	actionModeCallback.navigation.adapter.getFilter().filter(actionModeCallback.navigation.searchEditText.getText());

            	actionModeCallback.navigation.adapter.notifyDataSetChanged();
             


            }
        }
