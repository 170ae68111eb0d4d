package com.dropbox.sync.android;

/**
 * Told once on unlink and on each account-info change, through a posted callback.
 */
public interface DbxAccount$Listener {
    void onAccountChange(DbxAccount account);
}
