/*
 * Runs once per start request on the service's worker: it logs each entry name, flags the owner as
 * finished, then asks the service to stop for this start ID.
 */
package com.norteren.mediapocket.app.systemServices;

import android.util.Log;

import com.norteren.mediapocket.app.utils.MediaFileUtils;

import java.io.File;

/**
 * Task of the old upload service: logs the files of the application folder, then stops the
 * service.
 */
class ListFilesTask implements Runnable {

    /**
     * The service which owns this task.
     */
    final UploadServiceOld owner;
    UploadServiceOld service;
    int startId;

    public ListFilesTask(UploadServiceOld owner, UploadServiceOld service, int startId) {
        this.owner = owner;
        this.service = service;
        this.startId = startId;
    }

    @Override
    public void run() {
        for (File file : MediaFileUtils.getAppDirectory().listFiles()) {
            Log.i("network service", "file = " + file.getName());
        }
        // Set before stopSelf, so the flag is already true when the stop request goes out.
        owner.finished = true;
        // stopSelf(startId) stops the service only when startId is the latest start request; a
        // newer request keeps it running.
        service.stopSelf(startId);
    }
}
