/*
 * Foreground service whose queued UploadTasks run on a single-thread executor. onCreate makes the
 * executors, shows the notification and gets the UploadCounter, TransferInfo, UploadFinishWatcher
 * and StopState through getInstance, resetting the counter and the finish flag. onStartCommand
 * clears the stopped state and queues an UploadTask unless wifi is reported off or the counter's
 * last status is non-zero. getUnsyncedFiles lists items whose synced field is false, and
 * uploadFile sends one local file, with an UploadFileListener reporting progress. onDestroy shuts
 * down the Dropbox file system, sets the last status back to 0 and stops both executors.
 */
package com.norteren.mediapocket.app.systemServices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxList;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.activity.SyncStatusActivity;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.state.StopState;
import com.norteren.mediapocket.app.state.TransferInfo;
import com.norteren.mediapocket.app.state.UploadCounter;
import com.norteren.mediapocket.app.state.UploadFinishWatcher;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class UploadService extends Service {

    final static String TAG = UploadService.class.getSimpleName();
    /**
     * Context of this object
     */
    Context context;
    ExecutorService executor;
    ScheduledExecutorService scheduledExecutor;
    /**
     * The notification manager.
     */
    private NotificationManager notificationManager;
    /**
     * A notification to convert this service into a foreground service
     */
    private Notification notification;
    final int notificationId = 1;
    /**
     * Set to true by UploadStopTask before it calls stopSelf.
     */
    boolean finished = false;
    
    /**
     * Obtained in onCreate; uploadFile and UploadFileListener record successes and failures on it,
     * and onStartCommand checks its last status.
     */
    UploadCounter uploadTracker = null;
    /**
     * Progress record of the current upload, reset at the start of each uploadFile call; position
     * is set to 1 while sending, 2 when done or already synced, and 0 on a listener failure.
     */
    TransferInfo transferInfo = null;
    private int observerHash;
    private boolean busy = false;
    private int failureCount = 0;
    private int successCount = 0;
    int pendingCount = 0;
    private UploadFinishWatcher finishWatcher=null;
    
    /**
     * Holds the stopped state of the upload.
     */
    StopState stopState=null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.context = this;
        // One worker thread, so UploadTasks from several start requests run one after another.
        executor = Executors.newSingleThreadExecutor();
        // onDestroy shuts it down; a stop that a still running task schedules after that is dropped.
        scheduledExecutor = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        showForegroundNotification();
        
        // upload file supporting elements
        this.observerHash =  this.hashCode();
        this.transferInfo= TransferInfo.getInstance();
        this.uploadTracker= UploadCounter.getInstance(this.getApplicationContext());
        this.finishWatcher= UploadFinishWatcher.getInstance(this.getApplicationContext());

        // Called on every onCreate, before any start request is handled.
        uploadTracker.reset();
        stopState = StopState.getInstance(this.getApplicationContext());
        finishWatcher.setFinished(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    		//set the stopped state to false.
    		UploadTask uploadTask;
        // Cleared on every start request, including one that reports wifi off and stops the
        // service.
        stopState.setStopped(false);
        
        // A missing extra gives null, which leads to the last-status check below.
        String broadcastAction = intent.getStringExtra("broadcastAction");

        // Handle event of broadcast action
        if (broadcastAction != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(broadcastAction)) {
            boolean wifiStatus = intent.getBooleanExtra("state", false);

            if (!wifiStatus) {
                // stopSelf without a start id stops the service even with UploadTasks queued or
                // running; onDestroy then interrupts them with shutdownNow.
                this.stopSelf();
                Log.i(TAG, " wifi state : " + wifiStatus); // feedback
            } else {
                // start the upload task
                	uploadTask = new UploadTask(this, this, startId);
                	executor.execute(uploadTask);
            }
        } else if(uploadTracker.getLastStatus()==0){
	        	// Other requests queue a task only when the counter's last status is 0, which
	        	// onDestroy restores; otherwise this request queues nothing.
	        	uploadTask = new UploadTask(this, this, startId);
	            executor.execute(uploadTask);
        }
        
        return START_NOT_STICKY;
    }

    /**
     * Same notification as UploadServiceOld's: ticker, title and text from resources, a tap that
     * opens SyncStatusActivity, and startForeground showing it with id 1.
     */
    void showForegroundNotification() {
        // create the notification
        CharSequence tickerText = getString(R.string.launching_txt);
        long when = System.currentTimeMillis();
        notification = new Notification(R.drawable.mediapocket_24, tickerText, when);

        String title = getString(R.string.mp_srvc_txt);
        String text = getString(R.string.non_ui_txt);
        Intent notificationIntent = new Intent(
                getApplicationContext(), SyncStatusActivity.class);

        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        notification.setLatestEventInfo(this, title, text,
                pIntent);

        startForeground(notificationId, notification);
    }

    
    /*
	 * Lists the files not yet synced.
	 */
	final List getUnsyncedFiles() {
		
		// Opens the default datastore of the linked account and turns every "fileMetaTable" record
		// whose "synced" field is false into a MediaItem, with fileName in the first two
		// arguments, then fileType, tags and FileMD5. On any exception the trace is printed and
		// the datastore is closed if it was opened. Items built before the exception are still
		// returned.
		List mediaFileList = new ArrayList();
		DbxDatastore datastore = null;
		try {
			DbxFields queryParams = new DbxFields().set("synced", false);

			datastore = DbxDatastore
					.openDefault(DropboxSyncHelper.getAccountManager(
							getApplicationContext()).getLinkedAccount());
			DbxTable table = datastore.getTable("fileMetaTable");
			DbxTable.QueryResult results = table.query(queryParams);

			// iterate result set
			Iterator<DbxRecord> iter = results.iterator();
			DbxRecord record;

			for (int i = 0, count = results.count(); i < count; i++) {
				record = iter.next();
				                                        
				MediaItem mediaItem= new MediaItem(record.getString("fileName"),
                        record.getString("fileName"), record.getString("fileType"),
                        readTags(record.getList("tagList")), record.getString("FileMD5"));
				
				mediaFileList.add(mediaItem);
			}

			datastore.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (datastore != null)
				datastore.close();
		}
		
		
		return mediaFileList;

	}

	private List readTags(DbxList dbxList) {
		List tags = new ArrayList();

		int tagCount = dbxList.size();
		for (int i = 0; i < tagCount; i++) {
			tags.add(dbxList.getString(i));
		}

		return tags;
	}

	@Override
	public void onDestroy() {
		//shutdown filesystem
		DropboxSyncHelper.shutDownFileSystem(this.getApplicationContext());
		Log.v( TAG, 
				String.format( "finishing observable hashCode = %d, current hashcode = %d",
						uploadTracker.getQueueSize(), this.hashCode() ) );
		//reset the last status
		
		synchronized(this) {
	        	// Locked on the service object. Resetting the last status to 0 lets a later
	        	// instance of the service queue uploads for non-connectivity requests.
	        	uploadTracker.setLastStatus(0);
	        }
		
		// Interrupts a running UploadTask and drops queued tasks and pending stop tasks.
		executor.shutdownNow();
		scheduledExecutor.shutdownNow();

		Log.i(TAG, "Stopping upload service");
		super.onDestroy();
	}

	
	/**
	 * Sends one file on the calling thread. The Dropbox name is the local file's name at the root,
	 * so filePath "/sdcard/a/b.jpg" gives "/b.jpg"; fileName is used for TransferInfo's note and
	 * the synced flag. A file already marked synced is not sent: it is reported as done, and no
	 * success or failure is counted.
	 */
	final void uploadFile(String filePath, String fileName, final Context context) {
		
		
		DbxFile dbxFile = null;

		// reset the upload item until new upload
		this.transferInfo.reset();
		try {

			// 1. init the dropbox filesystem
			DbxFileSystem dbxFs = DbxFileSystem.forAccount(DropboxSyncHelper
					.getAccountManager(context).getLinkedAccount());

			// 2. create the file object

			File fileToUpload = new File(filePath);
			DbxPath dropboxPath = new DbxPath(DbxPath.ROOT,fileToUpload.getName());

			/*
			 * 3. Extract process and set the name - used for recording the
			 * upload progress
			 */

			this.transferInfo.setTitle(fileToUpload.getName());
			this.transferInfo.setNote(fileName);
			this.transferInfo.setTimestamp(System.currentTimeMillis());

			this.transferInfo.setPosition(1);

			// An existing Dropbox file at the path is opened and its contents replaced; otherwise
			// a new one is created.
			if (!DropboxSyncHelper.isSynced(context, fileName)) {

				if (dbxFs.exists(dropboxPath)) {
					dbxFile = dbxFs.open(dropboxPath);

				} else {
					dbxFile = dbxFs.create(dropboxPath);
				}
				
				// initiate transfer
				dbxFile.writeFromExistingFile(fileToUpload, false);
				
				// writeFromExistingFile with false leaves the local file in place. The listener is
				// added before the sync, so it hears the transfer end even when the sync finishes
				// it; it keeps dbxFile open and closes it when the transfer finishes or fails.
				dbxFile.addListener( new UploadFileListener( this, context, fileName, fileToUpload ) );

				// This call blocks until the file system has synced.
				dbxFs.syncNowAndWait();

			} 
			else {
				// Already synced: reported as finished with the local length and ratio 100, the
				// same values the listener sets on success.
				this.transferInfo.setLength(fileToUpload.length());
				this.transferInfo.setRatio(100);
				this.transferInfo.setPosition(2);

			}
		} catch (DbxException.Unauthorized e) {
			
			// The specific catches count one failure and close the file if it was opened.
			this.uploadTracker.recordFailure();

			if (dbxFile != null) {
				dbxFile.close();
			}

			e.printStackTrace();
		} catch ( DbxException e ) {
			this.uploadTracker.recordFailure();

			if (dbxFile != null) {
				dbxFile.close();
			}

			e.printStackTrace();
		} catch (IOException e) {
			this.uploadTracker.recordFailure();
			if (dbxFile != null) {
				dbxFile.close();
			}

			e.printStackTrace();
		}  catch (NullPointerException e) {
			this.uploadTracker.recordFailure();
			if (dbxFile != null) {
				dbxFile.close();
			}

			e.printStackTrace();
		} catch (Exception e) {
			this.uploadTracker.recordFailure();
			e.printStackTrace();

		}
	}
	

	



	
}
