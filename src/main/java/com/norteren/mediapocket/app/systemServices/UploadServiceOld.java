/*
 * Foreground service that queues a ListFilesTask for each start request. onCreate makes the
 * executors and shows the same notification as UploadService. onStartCommand skips the task and
 * stops the service when a connectivity broadcast reports no wifi. onDestroy shuts down the
 * Dropbox file system and the task executor.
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

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.activity.SyncStatusActivity;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class UploadServiceOld extends Service {
	
	/**
	 * Context of this object
	 */
	private Context context;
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
    
    final int notificationId=1;
    boolean finished=false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override 
	public void onCreate(){
 
		this.context = this;
		
        // One worker thread, so ListFilesTasks run one at a time in arrival order.
        executor = Executors.newSingleThreadExecutor();
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        
        notificationManager = (NotificationManager) 
        		getSystemService(NOTIFICATION_SERVICE);
        
        // Called in onCreate, so the service is in the foreground before the first request
        // arrives.
        showForegroundNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId ){
		
		// Null when the extra is missing, which queues a task without any network check.
		String broadcastAction=intent.getStringExtra("broadcastAction");
		
		
		// Handle event of broadcast action
		ListFilesTask listTask;
		
		if(broadcastAction!=null && ConnectivityManager.CONNECTIVITY_ACTION.equals(broadcastAction)){
			// A connectivity broadcast without a "state" extra reads as false and stops the
			// service.
			boolean wifiStatus=intent.getBooleanExtra("state", false);
			
			if(!wifiStatus){
				// stopSelf without a start id stops the service even if ListFilesTasks from
				// earlier requests are still queued.
				this.stopSelf();
				Log.i("network service", " wifi state : "+wifiStatus); // feedback 
			}else{
				// start the list task
				 listTask = new ListFilesTask(this, this, startId);
	          executor.execute(listTask);
			}
		}else{
			listTask = new ListFilesTask(this, this, startId);
	        executor.execute(listTask);
		}
		
		
		return START_NOT_STICKY;
		
	}
	
	 /**
	  * Builds the notification from resource strings with a tap that opens SyncStatusActivity,
	  * then startForeground shows it with id 1.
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
	
	/**
	 * The Dropbox file system is shut down before shutdownNow interrupts a running ListFilesTask
	 * and drops queued ones.
	 */
	@Override
	public void onDestroy(){
		//shutdown filesystem
		DropboxSyncHelper.shutDownFileSystem(this.getApplicationContext());
		executor.shutdownNow();
		Log.i("network service","Stopping upload service");
		 super.onDestroy();
	}
	
	
	
	

}
