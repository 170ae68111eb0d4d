/*
 * Plays the ringtone chosen in the app's settings for one start request of NotificationService,
 * then schedules a NotificationStopTask one second later to stop the service with this request's
 * start id.
 */
package com.norteren.mediapocket.app.systemServices;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norteren.mediapocket.app.utils.SoundPlayer;

import java.util.concurrent.TimeUnit;

/**
 * Task of the notification service: plays the chosen ringtone and then
 * schedules the service to stop.
 */
class NotificationRingtoneTask implements Runnable {

    /**
     * The service which owns this task.
     */
    final NotificationService owner;
    NotificationService service;
    int startId;

    public NotificationRingtoneTask(NotificationService owner, NotificationService service, int startId) {
        this.owner = owner;
        this.service = service;
        this.startId = startId;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void run() {

        Log.i("notification service", "hi we are in the service");
        // Reads "audio_preference" from the default shared preferences; when it is unset, the
        // literal "default ringtone" is what gets parsed as the Uri.
        String strRingtonePreference = PreferenceManager.getDefaultSharedPreferences(owner.getBaseContext())
                .getString("audio_preference", "default ringtone");
        Uri ringtone = Uri.parse(strRingtonePreference);
        // owner.getContext() returns the service itself, as set in its onCreate.
        SoundPlayer.playAlarmSound(owner.getContext(), ringtone);

        NotificationStopTask stopTask = new NotificationStopTask(owner, service, startId);
        service.scheduledExecutor.schedule(stopTask, 1, TimeUnit.SECONDS);


    }

}
