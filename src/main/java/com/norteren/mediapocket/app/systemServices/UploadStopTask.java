package com.norteren.mediapocket.app.systemServices;

/**
 * Marks the upload service as finished and stops it.
 */
class UploadStopTask implements Runnable {

    /**
     * The service which owns this task.
     */
    final UploadService owner;
    UploadService service;
    int startId;

    public UploadStopTask(UploadService owner, UploadService service, int startId) {
        this.owner = owner;
        this.service = service;
        this.startId = startId;
    }

    /**
     * Sets finished before stopSelf(startId), which takes effect only if startId is the latest
     * start request.
     */
    @Override
    public void run() {
        owner.finished = true;
        service.stopSelf(startId);
    }
}
