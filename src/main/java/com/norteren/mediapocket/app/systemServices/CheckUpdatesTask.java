package com.norteren.mediapocket.app.systemServices;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.norteren.mediapocket.app.utils.MediaFileUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Task of the check updates service: logs the application folder and
 * schedules the service to stop.
 */
class CheckUpdatesTask implements Runnable {

    /**
     * The service which owns this task.
     */
    final CheckUpdatesService owner;
    CheckUpdatesService service;
    int startId;

    public CheckUpdatesTask(CheckUpdatesService owner, CheckUpdatesService service, int startId) {
        this.owner = owner;
        this.service = service;
        this.startId = startId;
    }

    /**
     * The work is only a log line, then a deferred stop.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void run() {

        // Must return non-null, because the next line dereferences it.
        File fileFolder = MediaFileUtils.getAppDirectory();

        Log.i("network service", "network service is called on folder =" + fileFolder.getAbsolutePath());

        CheckUpdatesStopTask stopTask = new CheckUpdatesStopTask(owner, service, startId);
        // The stop runs one second later on the separate scheduled executor. stopSelf(startId)
        // ignores it if a newer start request arrived meanwhile.
        service.scheduledExecutor.schedule(stopTask, 1, TimeUnit.SECONDS);


    }

}
