/*
 * Plays a notification sound for each start request. onStartCommand queues a
 * NotificationRingtoneTask on a single-thread executor; that task plays the chosen ringtone and
 * schedules a NotificationStopTask on the scheduled executor to stop the service. onDestroy shuts
 * both executors down with shutdownNow.
 */
package com.norteren.mediapocket.app.systemServices;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class NotificationService extends Service {

    /**
     * Context of this object
     */
    private Context context;
    ExecutorService executor;
    ScheduledExecutorService scheduledExecutor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.context = this;
        executor = Executors.newSingleThreadExecutor();
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationRingtoneTask ringtoneTask = new NotificationRingtoneTask(this, this, startId);
        executor.execute(ringtoneTask);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        scheduledExecutor.shutdownNow();
        super.onDestroy();
    }

    //getter for context
    public Context getContext() {
        // The service itself, assigned in onCreate; null if called before onCreate has run.
        return this.context;
    }
}
