/*
 * Last step of a check-updates request: sets the owner's finished flag, then calls
 * stopSelf(startId), which stops the service only if startId is the newest start id received.
 */
package com.norteren.mediapocket.app.systemServices;

class CheckUpdatesStopTask implements Runnable {

    /**
     * The service which owns this task.
     */
    final CheckUpdatesService owner;
    CheckUpdatesService service;
    int startId;

    public CheckUpdatesStopTask(CheckUpdatesService owner, CheckUpdatesService service, int startId) {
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
