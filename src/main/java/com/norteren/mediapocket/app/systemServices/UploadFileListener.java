/*
 * Reports on one file's upload. UploadService.uploadFile attaches it to the DbxFile. On each
 * change it copies the sync status into the service's shared TransferInfo. When the transfer ends
 * or fails, it closes the file and updates the service's UploadCounter.
 */
package com.norteren.mediapocket.app.systemServices;

import android.content.Context;
import android.util.Log;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileStatus;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;
import com.norteren.mediapocket.app.utils.PrefKeys;

import java.io.File;

class UploadFileListener implements DbxFile.Listener
{
	final UploadService owner;
	final Context context;
	final String fileName;
	final java.io.File file;
	
	UploadFileListener( UploadService owner, Context context, String fileName, java.io.File file ) {
		
		this.owner = owner;
		this.context = context;
		this.fileName = fileName;
		this.file = file;
	}
	
	@Override
	public void onFileChange(DbxFile dbxFile) {
		
		if ( PrefKeys.verboseLogging ) {

			Log.v( UploadService.TAG, "onFileChange is firing" );
		}
		
		try {
			
			DbxFileStatus status = dbxFile.getSyncStatus();
			// here we will update the UI with the upload counter status
			
			// this case will be referred if status is still in progress
			long inTransitCounter=status.bytesTransferred;
			
				// Any value other than -1 is handled as an upload still in progress: position 1
				// and a percentage ratio, e.g. 250 of 1000 bytes gives 25.0.
				if(inTransitCounter!=-1){
					
					long totalLength=status.bytesTotal;
					float uploadRatio=(float)inTransitCounter/totalLength*100;
					if ( PrefKeys.verboseLogging ) {
					}
					// send them to upload single item status <progress uploaded>
					owner.transferInfo.setLength( inTransitCounter );
					owner.transferInfo.setRatio( uploadRatio );
					owner.transferInfo.setPosition( 1 );
				}
				// transfer finished
				if(inTransitCounter==-1){
					// The code treats -1 as the end of the transfer. It counts a success, closes
					// the file and marks fileName synced, then reports the local file's length
					// with ratio 100 and position 2.
					owner.uploadTracker.recordSuccess();
					dbxFile.close();
					DropboxSyncHelper.markSynced( context, fileName ); 
					if ( PrefKeys.verboseLogging ) {

						Log.v( UploadService.TAG, "file uploaded percentage = 100" );
					}
					owner.transferInfo.setLength( file.length() );
					owner.transferInfo.setRatio( 100 );
					owner.transferInfo.setPosition( 2 );
				}
			
		}
		catch (DbxException e) {
			
			// A failure to read the status closes the file, counts a failure and sets position 0.
			if ( dbxFile != null ) {
				
				dbxFile.close();
			}
			owner.uploadTracker.recordFailure();
			owner.transferInfo.setPosition( 0 );
			e.printStackTrace();
		}
	}
}
