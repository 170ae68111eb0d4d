package com.dropbox.sync.android;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the account chores that talk to the server on one background thread: account-info
 * fetches and unlink notifications. A failed chore is tried again after RETRY_DELAY_MILLIS.
 */
class CoreBackgroundProcessor {
    private static final String TAG = CoreBackgroundProcessor.class.getName();
    private static final long RETRY_DELAY_MILLIS = 60 * 1000;

    private static final CoreBackgroundProcessor sInstance = new CoreBackgroundProcessor();

    private final ScheduledExecutorService mExecutor =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "CoreBackgroundProcessor");
                    t.setDaemon(true);
                    return t;
                }
            });
    private Context mContext;

    static CoreBackgroundProcessor getInstance() {
        return sInstance;
    }

    /**
     * The app context, whose network state is read before each chore.
     */
    synchronized void setContext(Context context) {
        mContext = context;
    }

    private synchronized void refreshNetworkStatus() {
        if (mContext != null) {
            CoreNetworkStatus.getInstance().updateNetworkStatus(mContext);
        }
    }

    void updateAccountInfo(final DbxAccount acct) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                refreshNetworkStatus();
                if (!acct.updateAccountInfo()) {
                    mExecutor.schedule(this, RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    /**
     * Revokes the token of an account unlinked on this device, then lets the manager drop it.
     */
    void notifyServerOfLocalUnlink(final DbxAccount acct) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                refreshNetworkStatus();
                try {
                    acct.getNativeApp().unlinkAuth();
                } catch (NativeException e) {
                    CoreLogger.getGlobal().w(TAG, "Failed to notify server of unlink.", e);
                    mExecutor.schedule(this, RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
                    return;
                }
                acct.getCoreAccountManager().onServerNotifiedOfUnlink(acct);
            }
        });
    }

    void processServerInitiatedUnlink(final DbxAccount acct) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                acct.unlinkInitiatedByServer();
            }
        });
    }
}
