/*
 * Keeps one process-wide online flag, which is assumed true until updateNetworkStatus reads the
 * active network from ConnectivityManager. Listeners are told only when the flag actually flips.
 * The set is copied under the lock, and the callbacks run afterwards on the calling thread without
 * the lock held, so a listener can add or remove listeners during its callback.
 */
package com.dropbox.sync.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

class CoreNetworkStatus {
    private static CoreNetworkStatus sInstance;
    private static final String TAG = CoreNetworkStatus.class.getName();
    /**
     * A separate lock guards lazy creation of the single instance, apart from the instance's own
     * monitor.
     */
    private static final Object sInitLock = new Object();
    private final Set<CoreNetworkStatus.Listener> mListeners = new HashSet();
    private boolean mIsOnline = true;
    private final CoreLogger mLog = CoreLogger.getGlobal();

    private CoreNetworkStatus() {
    }

    public static CoreNetworkStatus getInstance() {
        synchronized (sInitLock) {
            if (sInstance == null) {
                sInstance = new CoreNetworkStatus();
            }
            return sInstance;
        }
    }

    public synchronized boolean isOnline() {
        return this.mIsOnline;
    }

    public void updateNetworkStatus(Context context) {
        boolean isOnline = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        if (networkInfo != null && networkInfo.isConnected()) {
            isOnline = true;
        }
        this.mLog.d(TAG, "Updating network status: " + (isOnline ? "online" : "offline"));
        Set<CoreNetworkStatus.Listener> listeners = null;
        synchronized (this) {
            if (isOnline != this.mIsOnline) {
                this.mIsOnline = isOnline;
                listeners = new HashSet<>(this.mListeners);
            }
        }
        if (listeners != null) {
            for (CoreNetworkStatus.Listener listener : listeners) {
                listener.onNetworkStatusChange(isOnline);
            }
        }
    }

    /**
     * Null is ignored, and the set drops duplicates, so one listener is notified once per change.
     */
    public synchronized void addListener(CoreNetworkStatus.Listener listener) {
        if (listener != null) {
            this.mListeners.add(listener);
        }
    }

    public synchronized void removeListener(CoreNetworkStatus.Listener listener) {
        if (listener != null) {
            this.mListeners.remove(listener);
        }
    }

public interface Listener {
    void onNetworkStatusChange(boolean isOnline);
}
}
