package com.dropbox.sync.android;

/**
 * Receives each switch between online and offline, never a repeat.
 */
public interface CoreNetworkStatus$Listener {
    void onNetworkStatusChange(boolean isOnline);
}
