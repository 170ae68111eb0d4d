/*
 * Foreground service that acts on the files marked synced in a Dropbox datastore. onCreate makes a
 * single-thread task executor and a one-thread scheduled executor, and shows the notification.
 * onStartCommand records the "download" extra and queues a DownloadTask unless a connectivity
 * broadcast reports no wifi. The task reads getSyncedFiles, calls AppUtils to download each file
 * or clear its thumbnail, and schedules a DownloadStopTask one second later; that stop task sets
 * finished and calls stopSelf with the request's start id. onDestroy shuts down the Dropbox file
 * system and both executors.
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

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxList;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.activity.SyncStatusActivity;
import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.DropboxSyncHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadService extends Service {

    final static String TAG = DownloadService.class.getSimpleName();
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
    final int notificationId = 1;
    boolean finished = false;
    String downloadType = "thumbnail";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        context = this;
        // One worker thread, so tasks from several start requests run one after another in arrival
        // order and never download at the same time.
        executor = Executors.newSingleThreadExecutor();
        // onDestroy shuts it down; a stop that a still running task schedules after that is dropped.
        scheduledExecutor = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Null when the extra is missing, which sends the request to the else branch, where a task
        // is queued with no network check.
        String broadcastAction = intent.getStringExtra("broadcastAction");
        // Overwritten on every start request; each DownloadTask keeps the value of its own request
        // when it is built, so a later request does not change an already queued task. A missing
        // extra gives null, which the task handles like "thumbnail".
        downloadType = intent.getStringExtra("download");


        // Handle event of broadcast action
        DownloadTask downloadTask;
        if (broadcastAction != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(broadcastAction)) {
            // A connectivity broadcast without a "state" extra reads as false and is treated like
            // no wifi.
            boolean wifiStatus = intent.getBooleanExtra("state", false);

            if (!wifiStatus) {
                // stopSelf without a start id stops the service even if tasks from earlier
                // requests are still queued or running; onDestroy then shuts down both executors
                // with shutdownNow.
                this.stopSelf();
                Log.i(TAG, " wifi state : " + wifiStatus); // feedback
            } else {
                // start the download task
                downloadTask = new DownloadTask(this, this, startId);
                executor.execute(downloadTask);
            }
        } else {
            downloadTask = new DownloadTask(this, this, startId);
            executor.execute(downloadTask);
        }


        return START_NOT_STICKY;
    }

    /**
     * Builds a notification with the app icon, ticker, title and text from resources, whose tap
     * opens SyncStatusActivity, and passes it to startForeground so it stays shown while the
     * service runs.
     */
    void showForegroundNotification() {
        // create the notification
        CharSequence tickerText = getString(R.string.launching_download_txt);
        long when = System.currentTimeMillis();
        notification = new Notification(R.drawable.mediapocket_24, tickerText, when);

        String title = getString(R.string.mp_srvc_txt);
        String text = getString(R.string.download_svc_txt);
        Intent notificationIntent = new Intent(
                getApplicationContext(), SyncStatusActivity.class);

        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        notification.setLatestEventInfo(this, title, text,
                pIntent);

        startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        // The Dropbox file system is shut down first; then shutdownNow interrupts a running
        // DownloadTask and drops queued tasks and pending stop tasks.
        DropboxSyncHelper.shutDownFileSystem(getApplicationContext());
        executor.shutdownNow();
        scheduledExecutor.shutdownNow();

        Log.i(TAG, "Stopping download service");
        super.onDestroy();
    }

    /**
     * Called from DownloadTask on the executor thread. Opens the default datastore of the linked
     * Dropbox account and turns every "fileMetaTable" record whose "synced" field is true into a
     * MediaItem. On any exception the trace is printed and the datastore is closed if it was
     * opened. Items built before the failure are still returned, and the list is empty when
     * nothing matched or the open failed.
     */
    final List getSyncedFiles() {

        List mediaFileList = new ArrayList();

        DbxDatastore datastore = null;
        try {
            DbxAccountManager accountMgr = DropboxSyncHelper.getAccountManager(getApplicationContext());
            datastore = DbxDatastore.openDefault(accountMgr.getLinkedAccount());
            DbxTable table = datastore.getTable("fileMetaTable");

            DbxFields queryParams = new DbxFields().set("synced", true);
            DbxTable.QueryResult results = table.query(queryParams);

            // iterate result set
            Iterator<DbxRecord> iter = results.iterator();
            DbxRecord record;

            for (int i = 0, count = results.count(); i < count; i++) {
                record = iter.next();
                Log.i(TAG, String.format("fileName = %s", record.getString("fileName")));
                // fileName goes into both of the first two arguments, followed by fileType, the
                // tag strings and FileMD5.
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

    /**
     * Copies the list's strings in index order; a list of size 0 gives an empty list.
     */
    private List readTags(DbxList dbxList) {
        List tags = new ArrayList();

        int tagCount = dbxList.size();
        for (int i = 0; i < tagCount; i++) {
            tags.add(dbxList.getString(i));
        }

        return tags;
    }



}
