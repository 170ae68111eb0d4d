/*
 * Ends a ringtone request with stopSelf(startId), which stops the service only if startId is the
 * newest start id received.
 */
package com.norteren.mediapocket.app.systemServices;

class NotificationStopTask implements Runnable {

    /**
     * The service which owns this task.
     */
    final NotificationService owner;
    NotificationService service;
    int startId;

    public NotificationStopTask(NotificationService owner, NotificationService service, int startId) {
        this.owner = owner;
        this.service = service;
        this.startId = startId;
    }

    @Override
    public void run() {
        service.stopSelf(startId);
    }
}
