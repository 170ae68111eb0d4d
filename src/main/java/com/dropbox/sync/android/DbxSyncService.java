package com.dropbox.sync.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the app's process alive while the sync layer works: it runs while any file system or
 * datastore manager reports activity, and stops when all are idle. It must be declared in the
 * application's manifest.
 */
public class DbxSyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The sync activity of one client. The service runs while any tracker is not IDLE.
     */
    static class ActivityTracker {
        enum State {
            FOREGROUND,
            BACKGROUND,
            IDLE
        }

        /**
         * The trackers that are not IDLE. Guarded by the class lock.
         */
        private static final Set<ActivityTracker> sActive = new HashSet<ActivityTracker>();

        private final Context mContext;

        ActivityTracker(Context context) {
            mContext = context;
        }

        void setState(State state) {
            synchronized (ActivityTracker.class) {
                boolean wasRunning = !sActive.isEmpty();
                if (state == State.IDLE) {
                    sActive.remove(this);
                } else {
                    sActive.add(this);
                }
                boolean running = !sActive.isEmpty();
                if (running != wasRunning) {
                    Intent intent = new Intent(mContext, DbxSyncService.class);
                    if (running) {
                        mContext.startService(intent);
                    } else {
                        mContext.stopService(intent);
                    }
                }
            }
        }
    }
}
