/*
 * Uploads the owner's unsynced files from a snapshot taken at start, publishing the batch size to
 * the upload tracker first. The stop flag is read before each file, so a stop takes effect between
 * uploads, not during one. Shutdown is always handed to UploadStopTask, one second after the loop
 * ends.
 */
package com.norteren.mediapocket.app.systemServices;

import com.norteren.mediapocket.app.model.MediaItem;
import com.norteren.mediapocket.app.utils.AppUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Task of the upload service: uploads every unsynced file until the upload is stopped, then
 * schedules the service to stop.
 */
class UploadTask implements Runnable {

    /**
     * The service which owns this task.
     */
    final UploadService owner;
    UploadService service;
    int startId;

    public UploadTask(UploadService owner, UploadService service, int startId) {
        this.owner = owner;
        this.service = service;
        this.startId = startId;
    }

    /**
     * The total is set before the nonzero last status, which marks the service as running and
     * tells the observers, so they compare the counts against this batch.
     */
    @Override
    public void run() {
        // One snapshot for the whole run; files marked unsynced later wait for the next start.
        List files = owner.getUnsyncedFiles();
        owner.uploadTracker.setTotalCount(files.size());
        // The queue starts equal to the total, e.g. 5 and 5 for five files.
        owner.uploadTracker.setQueueSize(files.size());
        owner.uploadTracker.setLastStatus(1);

        for (Object file : files) {
            if (owner.stopState.isStopped())
                break;
            // The list is raw, so each element is cast; an element that isn't a MediaItem throws
            // ClassCastException.
            MediaItem mediaItem = (MediaItem) file;
            // The MD5 names the file in the progress and in the synced mark.
            owner.uploadFile(AppUtils.buildFilePath(mediaItem.getMd5(), mediaItem.getType()),
                    mediaItem.getMd5(), owner.getApplicationContext());
        }

        UploadStopTask stopTask = new UploadStopTask(owner, service, startId);
        // Scheduled whether the loop ran to the end or broke on a stop, so the stop task runs
        // either way.
        service.scheduledExecutor.schedule(stopTask, 1, TimeUnit.SECONDS);
    }
}
