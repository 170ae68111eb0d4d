/*
 * Represents one user account and owns its native environment and native app, both built in the
 * constructor and torn down by deinitialize. It tracks whether the account is linked, caches
 * profile info that is refreshed in the background, keeps one client per factory key, and forwards
 * network status changes to the native environment. Unlinking, whether local or started by the
 * server, marks the account unlinked, shuts down its clients and notifies listeners and then the
 * account manager; after that, getClient throws Unauthorized. toJSON and fromJSON store the user
 * id, token, linked flag and profile info.
 */
package com.dropbox.sync.android;

import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class DbxAccount {
    private static final String JSON_ACCT_INFO = "accountInfo";
    private static final String JSON_IS_LINKED = "isLinked";
    private static final String JSON_USER_ID = "userId";
    private static final String JSON_USER_TOKEN = "userToken";
    private static final long MIN_MILLIS_BETWEEN_ACCT_INFO_FETCHES = 15000;
    private static final String TAG = DbxAccount.class.getName();
    private final CoreAccountManager mAcctMgr;
    private DbxAccountInfo mAccountInfo;
    private final NativeApp mApp;
    private final CoreConfig mConfig;
    private final NativeEnv mEnv;
    /**
     * True while a background fetch is pending, so getAccountInfo does not schedule another;
     * updateAccountInfo resets it afterwards.
     */
    private boolean mInfoFetchScheduled;
    private boolean mIsLinked;
    private boolean mIsUnlinkLocal;
    /**
     * -1 until the first successful fetch.
     */
    private long mLastInfoFetchMillis;
    private final CoreLogger mLog;
    private CoreNetworkStatus.Listener mNetworkStatusListener;
    private final String mUserId;
    private final DbxToken mUserToken;
    private final Map<String, CoreClient> mClients = new HashMap();
    /**
     * Iterators over this set are snapshots, so doUnlink can take one and clear the set while the
     * listeners it saw are still notified.
     */
    private CopyOnWriteArraySet<DbxAccount.Listener> mListeners = new CopyOnWriteArraySet<>();

    DbxAccount(CoreAccountManager acctMgr, CoreConfig config, String userId, DbxToken userToken, DbxAccountInfo accountInfo, boolean isLinked) throws NativeException {
        this.mAccountInfo = null;
        this.mLastInfoFetchMillis = -1L;
        this.mInfoFetchScheduled = false;
        this.mNetworkStatusListener = null;
        this.mAcctMgr = acctMgr;
        this.mConfig = config;
        this.mUserId = userId;
        this.mUserToken = userToken;
        this.mIsLinked = isLinked;
        this.mIsUnlinkLocal = true;
        this.mAccountInfo = accountInfo;
        // The env must exist first: the logger is built on it, and doInitialize passes mEnv to the
        // native app.
        this.mEnv = doInitializeEnv(config, this.mAcctMgr.getNativeLib(), this.mAcctMgr.getLoggingDir());
        this.mLog = new CoreLogger(this.mEnv);
        this.mApp = doInitialize(config, userId, userToken, this.mAcctMgr.getNativeLib(), this.mAcctMgr.getLoggingDir());
        if (this.mIsLinked) {
            this.mLog.i(TAG, "Dropbox user " + userId + " linked.");
            CoreLogger.setLatestLinkedUser(userId);
            CoreBackgroundProcessor.getInstance().updateAccountInfo(this);
        } else {
            this.mLog.i(TAG, "Unlinked dropbox user " + userId + " created.");
        }
        // Registration and the initial push happen under this account's lock, which
        // setNetworkStatus also takes, so a status callback arriving meanwhile is applied only
        // after the initial value.
        synchronized (this) {
            this.mNetworkStatusListener = new CoreNetworkStatus.Listener() {
                @Override
                public void onNetworkStatusChange(boolean isOnline) {
                    DbxAccount.this.setNetworkStatus(isOnline);
                }
            };
            CoreNetworkStatus instance = CoreNetworkStatus.getInstance();
            instance.addListener(this.mNetworkStatusListener);
            setNetworkStatus(instance.isOnline());
        }
    }

    /**
     * Package-private and non-final, so a subclass can replace how the native objects are built.
     */
    NativeEnv doInitializeEnv(CoreConfig config, NativeLib lib, File logDir) throws NativeException {
        return new NativeEnv(lib, config, logDir);
    }

    NativeApp doInitialize(CoreConfig config, String userId, DbxToken userToken, NativeLib lib, File logDir) throws NativeException {
        return new NativeApp(lib, this.mEnv, userId, userToken, new NativeApp.UnlinkListener() {
            @Override
            public void onUnlink() {
                // A server-side unlink is handed to the background processor rather than handled
                // inside the callback.
                CoreBackgroundProcessor.getInstance().processServerInitiatedUnlink(DbxAccount.this);
            }
        });
    }

    /**
     * Unregistering from network status comes first, so no status callback reaches a torn-down
     * env. Clients are shut down before the native app, and the env last, all with the same
     * cause.
     */
    void deinitialize() {
        NativeException exc;
        synchronized (this) {
            if (this.mNetworkStatusListener != null) {
                CoreNetworkStatus.getInstance().removeListener(this.mNetworkStatusListener);
                this.mNetworkStatusListener = null;
            }
            exc = getNativeDeinitException();
        }
        shutDownClients(exc);
        this.mApp.deinitialize(exc);
        this.mEnv.deinitialize(exc);
    }

    @Override
    protected void finalize() {
        // Teardown is skipped when construction stopped before the native app was assigned.
        if (this.mApp != null) {
            deinitialize();
        }
    }

    public String getUserId() {
        return this.mUserId;
    }

    DbxConfig getConfig() {
        return this.mConfig.publicConfig;
    }

    DbxToken getToken() {
        return this.mUserToken;
    }

    CoreLogger getLogger() {
        return this.mLog;
    }

    public synchronized boolean isLinked() {
        return this.mIsLinked;
    }

    CoreAccountManager getCoreAccountManager() {
        return this.mAcctMgr;
    }

    NativeApp getNativeApp() {
        return this.mApp;
    }

    /**
     * Returns the cached info at once, which may be null. It queues a background refresh when the
     * account is linked, no fetch is pending, and either nothing is cached or 15 seconds have
     * passed since the last fetch. After a fetch at 100000 ms, a call at 110000 only returns the
     * cache, while a call at 116000 queues a refresh.
     */
    public synchronized DbxAccountInfo getAccountInfo() {
        if (!this.mInfoFetchScheduled && this.mIsLinked) {
            if (this.mAccountInfo == null || SystemClock.elapsedRealtime() - this.mLastInfoFetchMillis >= MIN_MILLIS_BETWEEN_ACCT_INFO_FETCHES) {
                CoreBackgroundProcessor.getInstance().updateAccountInfo(this);
                this.mInfoFetchScheduled = true;
            }
        }
        return this.mAccountInfo;
    }

    /**
     * Returns the one client for this factory's key, creating it on first use with a cache
     * directory named userId plus the factory suffix under the manager's cache dir. Throws
     * Unauthorized when unlinked, and turns a native failure into a RuntimeException, leaving
     * nothing in the map.
     */
    synchronized CoreClient getClient(CoreClient.Factory factory) {
        CoreClient client;
        checkLinked();
        String key = factory.key();
        client = this.mClients.get(key);
        if (client == null) {
            try {
                File cacheDir = new File(this.mAcctMgr.getCacheDir(), this.mUserId + factory.getCacheDirSuffix());
                CoreFileUtil.prepCacheDirectory(cacheDir);
                client = factory.create(this, this.mApp, cacheDir);
                this.mClients.put(key, client);
            } catch (NativeException e) {
                throw this.mLog.logAndThrow(TAG, new RuntimeException("Client initialization failed: " + e.getMessage(), e));
            }
        }
        return client;
    }

    void shutDownClients(NativeException cause) {
        List<CoreClient> clients;
        synchronized (this) {
            // Clients are copied under the lock and shut down outside it, so the lock is not held
            // while each client stops.
            clients = new ArrayList<>(this.mClients.values());
        }
        for (CoreClient client : clients) {
            client.shutDown(cause);
        }
    }

    public void unlink() {
        doUnlink(true);
    }

    void unlinkInitiatedByServer() {
        doUnlink(false);
    }

    /**
     * Only the first call while linked logs, flips the state, records who unlinked and takes the
     * listeners; every call still shuts down clients and informs the account manager. The
     * exception is built after the flag flips, so clients receive AccountUnlinked with the local
     * or server message.
     */
    private void doUnlink(boolean isLocal) {
        Iterator<DbxAccount.Listener> listeners = null;
        NativeException exc = null;
        synchronized (this) {
            if (this.mIsLinked) {
                this.mLog.i(TAG, String.format("User %s unlinked (%s).", this.mUserId, isLocal ? "locally" : "remotely"));
                this.mIsLinked = false;
                this.mIsUnlinkLocal = isLocal;
                listeners = this.mListeners.iterator();
                // Unlinked accounts keep no listeners; addListener and removeListener also ignore
                // calls once unlinked.
                this.mListeners.clear();
            }
            exc = getNativeDeinitException();
        }
        shutDownClients(exc);
        if (listeners != null) {
            notifyListeners(listeners);
        }
        this.mAcctMgr.onUnlink(this, isLocal);
    }

    synchronized void onClientStopped(CoreClient client) {
        this.mClients.remove(client.getFactory().key());
    }

    public synchronized void addListener(DbxAccount.Listener l) {
        if (this.mIsLinked && l != null) {
            this.mListeners.add(l);
        }
    }

    public synchronized void removeListener(DbxAccount.Listener l) {
        if (this.mIsLinked && l != null) {
            this.mListeners.remove(l);
        }
    }

    /**
     * Delivery is handed to CoreAndroidUtil.postUserCallback as one Runnable that walks the given
     * iterator.
     */
    private void notifyListeners(final Iterator<DbxAccount.Listener> listeners) {
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override
            public void run() {
                while (listeners.hasNext()) {
                    listeners.next().onAccountChange(DbxAccount.this);
                }
            }
        });
    }

    /**
     * Fetches profile info from the native app outside the lock, then records the fetch time. When
     * the info is new or different, it stores it and tells the account manager and listeners.
     * Returns false only when the fetch failed while linked with nothing cached; the pending flag
     * then stays true, so getAccountInfo schedules nothing further. In every other case the flag
     * is cleared and true is returned.
     */
    boolean updateAccountInfo() {
        boolean isUpdated;
        Iterator<DbxAccount.Listener> listeners = null;
        boolean isFetchRetryNeeded = false;
        DbxAccountInfo info = null;
        try {
            info = this.mApp.getAccountInfo();
        } catch (NativeException e) {
            this.mLog.w(TAG, "Failed to update account info.", e);
        }
        synchronized (this) {
            if (info != null) {
                this.mLastInfoFetchMillis = SystemClock.elapsedRealtime();
                if (this.mAccountInfo == null || !this.mAccountInfo.equals(info)) {
                    this.mAccountInfo = info;
                    listeners = this.mListeners.iterator();
                    isUpdated = true;
                } else {
                    isUpdated = false;
                }
            } else {
                if (this.mIsLinked && this.mAccountInfo == null) {
                    isFetchRetryNeeded = true;
                }
                isUpdated = false;
            }
        }
        if (isUpdated) {
            this.mAcctMgr.onNewAccountInfo(this);
            notifyListeners(listeners);
        }
        synchronized (this) {
            this.mInfoFetchScheduled = isFetchRetryNeeded;
            if (isFetchRetryNeeded) {
                return false;
            }
            return true;
        }
    }

    synchronized JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put(JSON_USER_ID, this.mUserId);
            json.put(JSON_USER_TOKEN, this.mUserToken.serialize());
            json.put(JSON_IS_LINKED, this.mIsLinked);
            // With org.json, putting null removes the key, so an account without info is stored
            // without accountInfo, and fromJSON reads it back as null.
            json.put(JSON_ACCT_INFO, this.mAccountInfo == null ? null : this.mAccountInfo.toJSON());
            return json;
        } catch (JSONException e) {
            throw this.mLog.logAndThrow(TAG, new RuntimeException("Bug in JSON generation.", e));
        }
    }

    static DbxAccount fromJSON(CoreAccountManager acctMgr, CoreConfig config, JSONObject json) throws JSONException, NativeException {
        try {
            try {
                JSONObject infoJson = json.optJSONObject(JSON_ACCT_INFO);
                DbxAccountInfo info = null;
                // Profile info is read only when the object exists and has a userName entry.
                if (!(infoJson == null || infoJson.opt(DbxAccountInfo.JSON_USER_NAME) == null)) {
                    info = DbxAccountInfo.fromJSON(infoJson);
                }
                return new DbxAccount(acctMgr, config, json.getString(JSON_USER_ID), DbxToken.parse(json.getString(JSON_USER_TOKEN)), info, json.getBoolean(JSON_IS_LINKED));
            } catch (DbxToken.FormatException e) {
                JSONException jsone = new JSONException("Bad token format: " + e.getMessage());
                jsone.initCause(e);
                throw jsone;
            }
        } catch (Throwable t) {
            // Checked exceptions propagate without being declared.
            throw sneakyThrow(t);
        }
    }

    private synchronized void checkLinked() {
        if (!this.mIsLinked) {
            // sneakyThrow lets the checked Unauthorized escape a method that declares no
            // exceptions.
            throw sneakyThrow(new DbxException.Unauthorized(this.mIsUnlinkLocal ? "Account unlinked." : "Account unlinked from server."));
        }
    }

    private synchronized NativeException getNativeDeinitException() {
        // A linked account gets Deinitialized; an unlinked one gets AccountUnlinked with a message
        // naming who unlinked.
        return this.mIsLinked ? new NativeException.Deinitialized("DbxAccount", "Deinitialized") : new NativeException.AccountUnlinked("DbxAccount", this.mIsUnlinkLocal ? "Account unlinked." : "Account unlinked by server.");
    }

    final synchronized void setNetworkStatus(boolean isOnline) {
        try {
            // A NativeException from the env is logged, not thrown.
            this.mEnv.setOnline(isOnline);
        } catch (NativeException e) {
            this.mLog.w(TAG, "Failed to set network status: " + e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the token alone, and hashCode also uses only the token, so the two
        // agree.
        return this == o || ((o instanceof DbxAccount) && this.mUserToken.equals(((DbxAccount) o).mUserToken));
    }

    @Override
    public int hashCode() {
        return this.mUserToken.hashCode() + 31;
    }

    @Override
    public String toString() {
        return "<DbxAccount " + this.mUserId + ">";
    }

    // Throws any throwable without requiring it to be declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(...), so T is inferred as an unchecked type and the
        // compiler needs no throws clause; the unchecked cast does nothing at run time.
        throw (T) thrown;
    }

public interface Listener {
    void onAccountChange(DbxAccount account);
}
}
