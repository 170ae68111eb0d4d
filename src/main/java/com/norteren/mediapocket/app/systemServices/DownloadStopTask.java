/*
 * Last step of a download request: sets the owner's finished flag and calls stopSelf(startId),
 * which stops the service only when startId is the newest start id.
 */
package com.norteren.mediapocket.app.systemServices;

class DownloadStopTask implements Runnable {

    /**
     * The service which owns this task.
     */
    final DownloadService owner;
    DownloadService service;
    int startId;

    public DownloadStopTask(DownloadService owner, DownloadService service, int startId) {
        this.owner = owner;
        this.service = service;
        this.startId = startId;
    }

    @Override
    public void run() {
        owner.finished = true;
        service.stopSelf(startId);
    }
}
