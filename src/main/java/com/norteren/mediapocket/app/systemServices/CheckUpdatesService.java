/*
 * Runs a short background job for each start request. onStartCommand queues a CheckUpdatesTask on
 * a single-thread executor; that task logs the app folder and, one second later on the scheduled
 * executor, runs a CheckUpdatesStopTask that marks the service finished and calls stopSelf with
 * the request's start id. Both executors are made in onCreate. onDestroy shuts them down with
 * shutdownNow and also shuts down the Dropbox file system.
 */
package com.norteren.mediapocket.app.systemServices;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.norteren.mediapocket.app.utils.DropboxSyncHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class CheckUpdatesService extends Service {

    /**
     * Context of this object
     */
    private Context context;
    ExecutorService executor;
    ScheduledExecutorService scheduledExecutor;
    /**
     * Set to true on the scheduled thread by CheckUpdatesStopTask just before it calls stopSelf.
     */
    boolean finished = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.context = this;
        // One worker thread, so tasks from several start requests run one after another in arrival
        // order.
        executor = Executors.newSingleThreadExecutor();
        // onDestroy shuts it down; a stop that a still running task schedules after that is dropped.
        scheduledExecutor = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CheckUpdatesTask updateTask = new CheckUpdatesTask(this, this, startId);
        executor.execute(updateTask);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        scheduledExecutor.shutdownNow();
        DropboxSyncHelper.shutDownFileSystem(getApplicationContext());
        Log.i("network service", "Stopping upload service");

        super.onDestroy();
    }

}
