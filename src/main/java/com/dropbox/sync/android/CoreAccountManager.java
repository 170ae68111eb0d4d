package com.dropbox.sync.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.android.AuthActivity;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manager for Dropbox accounts.  Manages accounts, authorization, and persistence.
 */
class CoreAccountManager {
    static final String TAG = CoreAccountManager.class.getName();
    private CoreLogger mLog = CoreLogger.getGlobal();

    private static final String CACHE_SUBDIR_NAME = "DropboxSyncCache";
    private static final String TEMP_SUBDIR_NAME = "Temp";
    private static final String LOG_SUBDIR_NAME = "logs";

    /**
     * With this set, mLinkedAccounts holds at most one entry. Both loadAccounts and addLinkedAcct
     * enforce that limit.
     */
    private static final boolean SINGLE_ACCOUNT_MODE = true;

    private final CoreConfig mConfig;
    private final Context mAppContext;
    private final File mCacheDir;

    private final NativeLib mNativeLib;
    private final DbxToken mAppToken;

    /**
     * Keyed by user ID. Guarded by this.
     */
    private final Map/*<String,DbxAccount>*/ mLinkedAccounts;
    /**
     * Accounts unlinked on the device whose unlink the server has not yet confirmed. They are
     * persisted alongside the linked ones so the notification can be retried after a restart.
     */
    private final Set/*<DbxAccount>*/ mLocallyUnlinkedAccounts;
    /**
     * A copy-on-write set lets listeners be added or removed from any thread without locking. Its
     * iterators see the set as it was when they were created.
     */
    private final CopyOnWriteArraySet/*<AccountListener>*/ mAcctListeners;

    // Abstraction simplifying the storage of DbxAccounts.
    private final AccountStorageProvider mAcctStorage;

    CoreAccountManager(Context appContext, CoreConfig config,
            AccountStorageProvider acctStorage)
    {
        mAppContext = appContext;
        mConfig = config;
        mAppToken = new DbxToken(config.publicConfig.appKey,
                config.publicConfig.appSecret);
        // The cache dir must be prepared before getLoggingDir and the temp dir are used, since
        // both live inside it.
        mCacheDir = prepCacheDir(
                appContext.getDir(CACHE_SUBDIR_NAME, Context.MODE_PRIVATE),
                config.publicConfig.appKey);
        // The temp dir is wiped and recreated on every construction.
        mNativeLib = initNativeLib(new File(mCacheDir, TEMP_SUBDIR_NAME));

        mLinkedAccounts = new HashMap();
        mLocallyUnlinkedAccounts = new HashSet();
        mAcctListeners = new CopyOnWriteArraySet();
        mAcctStorage = acctStorage;

        CoreLogger.globalInitialize(appContext, config, getLoggingDir());
        // Fetched again after globalInitialize, so later logging goes through whatever global
        // logger that call set up.
        mLog = CoreLogger.getGlobal();

        CoreBackgroundProcessor.getInstance().setContext(appContext);
        AuthActivity.setSecurityProvider(new AuthActivity.SecurityProvider() {
            @Override
            public SecureRandom getSecureRandom() {
                return CoreSecurity.getSecureRandom();
            }
        });

        // Loading filters out duplicate and extra linked accounts. Saving right away makes storage
        // match the filtered set and the current app key.
        loadAccounts();
        saveAccounts();
        // Locally unlinked accounts from the previous run get their server notification scheduled
        // again here.
        scheduleLocallyUnlinkedAccounts();
    }

    /**
     * Do initialization that requires us to possibly throw a NativeException.
     */
    private NativeLib initNativeLib(File customTempDir) {
        // Get rid of any temporary files left over.
        CoreFileUtil.recursiveDelete(customTempDir);
        CoreFileUtil.prepCacheDirectory(customTempDir);

        NativeLib platformInstance = NativeLib.getInstance();
        try {
            platformInstance.setTempDir(customTempDir);
        } catch (NativeException ex) {
            throw mLog.logAndThrow(TAG, new RuntimeException("Failed to set temp dir.", ex));
        }
        return platformInstance;
    }

    public DbxConfig getConfig() {
        return mConfig.publicConfig;
    }

    /** Internal version of {@link #getConfig} which can access hidden fields. */
    CoreConfig getCoreConfig() {
        return mConfig;
    }

    File getCacheDir() {
        return mCacheDir;
    }

    File getLoggingDir() {
        return new File(mCacheDir, LOG_SUBDIR_NAME);
    }

    Context getAppContext() {
        return mAppContext;
    }

    NativeLib getNativeLib() {
        return mNativeLib;
    }

    public void startLink(Activity activity, int requestCode) {
        mLog.i(TAG, "Requesting link for a Dropbox new account.");

        boolean ok = AuthActivity.checkAppBeforeAuth(activity,
                mConfig.publicConfig.appKey, false);
        if (!ok) {
            // The app isn't set up for auth; don't start linking.
            return;
        }
        activity.startActivityForResult(DbxAuthActivity.makeIntent(activity, mConfig), requestCode);
    }

    @TargetApi(11)
    public void startLink(Fragment fragment, int requestCode) {
        mLog.i(TAG, "Requesting link for a Dropbox new account.");

        Api11FragmentLinkHelper.startLink(fragment, requestCode, mConfig);
    }

    static class Api11FragmentLinkHelper {
        @TargetApi(11)
        public static void startLink(Fragment fragment, int requestCode, CoreConfig config) {
            boolean ok = AuthActivity.checkAppBeforeAuth(fragment.getActivity(),
                    config.publicConfig.appKey, false);
            if (!ok) {
                // The app isn't set up for auth; don't start linking.
                return;
            }
            fragment.startActivityForResult(DbxAuthActivity.makeIntent(
                    fragment.getActivity(), config), requestCode);
        }
    }

    public void startLink(android.support.v4.app.Fragment fragment, int requestCode) {
        mLog.i(TAG, "Requesting link for a Dropbox new account.");

        SupportV4FragmentLinkHelper.startLink(fragment, requestCode, mConfig);
    }

    static class SupportV4FragmentLinkHelper {
        public static void startLink(android.support.v4.app.Fragment fragment,
                int requestCode, CoreConfig config)
        {
            boolean ok = AuthActivity.checkAppBeforeAuth(fragment.getActivity(),
                    config.publicConfig.appKey, false);
            if (!ok) {
                // The app isn't set up for auth; don't start linking.
                return;
            }
            fragment.startActivityForResult(DbxAuthActivity.makeIntent(fragment.getActivity(), config), requestCode);
        }
    }

    /**
     * Unlink all associated Dropbox accounts. (You may want to clear data that was synced
     * from the associated account.)
     */
    public void unlinkAll() {
        Set/*<DbxAccount>*/ accounts;
        synchronized (this) {
            // The map is copied and cleared under the lock. unlink() then runs outside it, after
            // the accounts are already removed and saved.
            accounts = new HashSet(mLinkedAccounts.values());
            mLinkedAccounts.clear();
            saveAccounts();
        }

        for (Object aRemovedAcct : accounts) {
            ((DbxAccount) aRemovedAcct).unlink();
        }
    }

    /**
     * Called to register a new account in our account list.
     */
    void addLinkedAcct(String uid, DbxToken authdToken) {
        DbxAccount acct;
        try {
            // Built before taking the lock. In single-account mode the account may be unlinked
            // again straight away if one is already linked.
            acct = new DbxAccount(this, mConfig, uid, authdToken, null, true);
        } catch (NativeException ex) {
            throw mLog.logAndThrow(TAG, new RuntimeException(
                    "Failed to set up newly linked user account.", ex));
        }
        boolean saved;
        Iterator/*<AccountListener>*/ listeners = null;
        synchronized (this) {
            if (SINGLE_ACCOUNT_MODE && !mLinkedAccounts.isEmpty()) {
                // In single-account mode the map must never hold more than one account.
                CoreAssert.isTrue(1 == mLinkedAccounts.size());
                DbxAccount existing = (DbxAccount) mLinkedAccounts.values().iterator().next();

                // An account is already linked, so the new one is dropped.
                mLog.w(TAG, "Extra link completed for ID " + uid + " when an account is "
                        + "already linked for ID " + existing.getUserId() + ".  Unlinking "
                        + "new account.");
                saved = false;
            } else {
                saved = true;
            }

            if (saved) {
                mLinkedAccounts.put(uid, acct);
                saveAccounts();
                // Listeners are captured under the lock, but they are only notified when the
                // account was actually stored.
                listeners = snapshotListeners();
            }
        }

        // The rejected account is unlinked outside the lock.
        if (!saved) {
            // Can't save the account, so unlink it.
            acct.unlink();
        }
        if (listeners != null) {
            notifyListeners(listeners, acct);
        }
    }

    /**
     * Returns the only linked account, or <code>null</code> if there are no linked
     * accounts.  (Throws an exception if there are multiple accounts linked.)
     *
     * @throws DbxAccountManager.MultipleAccountsException
     *             If there are multiple Dropbox accounts linked.
     */
    public synchronized DbxAccount getSingleLinkedAccount() {
        // Returns null when nothing is linked. The exception can only be thrown when more than one
        // account is stored.
        if (mLinkedAccounts.isEmpty()) {
            return null;
        }
        if (1 == mLinkedAccounts.size()) {
            return (DbxAccount) mLinkedAccounts.values().iterator().next();
        }
        // Multiple accounts.
        throw new DbxAccountManager.MultipleAccountsException("There are multiple linked Dropbox "
                + "accounts.  Use CoreAccountManager to select one.");
    }

    /**
     * @return <code>true</code> if this app has a linked account.  This can be called on
     * any thread.
     */
    public synchronized boolean hasLinkedAccount() {
        return !mLinkedAccounts.isEmpty();
    }

    /**
     * Called when an account is unlinked.
     *
     * @param locallyUnlinked
     *            <code>true</code> if the account was locally unlinked and the server
     *            still has to be notified.
     */
    void onUnlink(DbxAccount acct, boolean locallyUnlinked) {
        // Precondition: the account must already report itself as unlinked.
        CoreAssert.isTrue(!acct.isLinked());
        // A duplicate rejected by addLinkedAcct shares its user ID with the linked account, whose
        // map entry and cache files stay.
        boolean isDuplicate;
        synchronized (this) {
            Object linked = mLinkedAccounts.get(acct.getUserId());
            isDuplicate = null != linked && linked != acct;
        }
        // Cache files are removed before the account leaves the in-memory and persisted sets.
        if (!isDuplicate) {
            deleteCacheDirsForAccount(acct);
        }

        Iterator/*<AccountListener>*/ listeners;
        synchronized (this) {
            if (!isDuplicate) {
                mLinkedAccounts.remove(acct.getUserId());
            }
            listeners = snapshotListeners();

            if (locallyUnlinked) {
                // Kept and persisted until onServerNotifiedOfUnlink removes it. This way a restart
                // reschedules the notification through scheduleLocallyUnlinkedAccounts.
                mLocallyUnlinkedAccounts.add(acct);
            }
            saveAccounts();
        }

        notifyListeners(listeners, acct);

        if (locallyUnlinked) {
            // The background processor notifies the server and later calls
            // onServerNotifiedOfUnlink().
            CoreBackgroundProcessor.getInstance().notifyServerOfLocalUnlink(acct);

        } else {
            // Without a pending server notification, the account can be deinitialized immediately.
            // Otherwise deinitialization waits for onServerNotifiedOfUnlink.
            acct.deinitialize();
        }
    }

    void onServerNotifiedOfUnlink(DbxAccount acct) {
        synchronized (this) {
            mLocallyUnlinkedAccounts.remove(acct);
            saveAccounts();
        }

        // Deinitialized only after the pending entry is removed and storage is rewritten.
        acct.deinitialize();
    }

    void onNewAccountInfo(DbxAccount acct) {
        // Rewrites storage so the account's updated JSON is persisted.
        saveAccounts();
    }

    /**
     * Adds an {@link AccountListener}.  This can be called on any thread.
     */
    public void addListener(AccountListener l) {
        if (null != l) {
            mAcctListeners.add(l);
        }
    }

    /**
     * Removes an {@link AccountListener}.  This can be called on any thread.
     */
    public void removeListener(AccountListener l) {
        if (null != l) {
            mAcctListeners.remove(l);
        }
    }

    /**
     * @return A cache directory we can use for this app. Includes appKey in the
     *         path so that a single device can have multiple Dropbox-linked
     *         apps installed.
     */
    private File prepCacheDir(File cacheBaseDir, String appKey) {
        CoreFileUtil.prepCacheDirectory(cacheBaseDir);

        // Get rid of anything in the base dir that isn't this appKey's directory.
        for (File subDir : cacheBaseDir.listFiles()) {
            // Every entry except a directory named exactly appKey is deleted. A regular file named
            // appKey is removed too.
            if (!subDir.getName().equals(appKey) || !subDir.isDirectory()) {
                CoreFileUtil.recursiveDelete(subDir);
            }
        }

        // Create our cache directory.
        File cacheDir = new File(cacheBaseDir, appKey);
        // Creates the appKey directory if it is missing.
        CoreFileUtil.prepCacheDirectory(cacheDir);

        // Add a subdir for our logs.
        CoreFileUtil.prepCacheDirectory(new File(cacheDir, LOG_SUBDIR_NAME));

        mLog.i(TAG, "Prepared cache dir '" + cacheDir + "'.");
        return cacheDir;
    }

    /**
     * Deletes the cache directories belonging to an unlinked account.
     */
    private void deleteCacheDirsForAccount(DbxAccount acct) {
        File cacheBaseDir = mCacheDir;
        if (!cacheBaseDir.isDirectory())
            return;  // Nothing to delete.

        // list() returns null on an I/O error, which is treated as fatal here.
        String[] names = cacheBaseDir.list();
        if (null == names) {
            throw new RuntimeException("Unable to list cache directory: " + cacheBaseDir);
        }

        for (String nextDirName : names) {
            // Matches the exact user ID or a "<uid>-" prefix. For example, uid "123" matches "123"
            // and "123-x" but not "1234".
            if (nextDirName.equals(acct.getUserId())) {
                CoreFileUtil.recursiveDelete(new File(cacheBaseDir, nextDirName));

            } else if (nextDirName.startsWith(acct.getUserId() + "-")) {
                // Directories named "<uid>-..." also belong to the account.
                CoreFileUtil.recursiveDelete(new File(cacheBaseDir, nextDirName));
            }
        }
    }

    /**
     * Load up the managed list of linked accounts.
     */
    private void loadAccounts() {
        synchronized (this) {
            // Will be populated from the account storage.
            mLinkedAccounts.clear();
            // Both sets are rebuilt from storage, so any earlier in-memory state is discarded.
            mLocallyUnlinkedAccounts.clear();

            Collection/*<DbxAccount>*/ loadedAccounts =
                    mAcctStorage.getAccounts(mAppToken.key, this, mConfig);

            for (Object loadedAccount : loadedAccounts) {
                DbxAccount account = (DbxAccount) loadedAccount;

                // A stored account that is not linked was unlinked locally and still awaits server
                // notification.
                if (account.isLinked()) {
                    if (mLinkedAccounts.containsKey(account.getUserId())) {
                        mLog.e(TAG, "Ignoring duplicate account in persistent linked accounts "
                                + "set for uid=" + account.getUserId() + ".");
                        // The first stored entry for a user ID wins. Later duplicates are
                        // deinitialized and dropped, so the next save removes them from storage.
                        account.deinitialize();
                    } else if (SINGLE_ACCOUNT_MODE && !mLinkedAccounts.isEmpty()) {
                        mLog.e(TAG, "Single account mode ignoring extra account in persistent "
                                + "linked accounts set for uid=" + account.getUserId() + ".");
                        account.deinitialize();
                    } else {
                        mLinkedAccounts.put(account.getUserId(), account);
                    }
                } else {
                    // Accounts are split by isLinked() on load, because saveAccounts writes both
                    // kinds into one list.
                    mLocallyUnlinkedAccounts.add(account);
                }
            }
        }
    }

    /**
     * Persist the currently loaded account set using the account storage API.
     */
    private void saveAccounts() {
        ArrayList/*<DbxAccount>*/ allAccounts = new ArrayList();

        // The list is snapshotted under the lock and written outside it. The lock is reentrant, so
        // calls from synchronized blocks also work.
        synchronized (this) {
            allAccounts.addAll(mLinkedAccounts.values());
            allAccounts.addAll(mLocallyUnlinkedAccounts);
        }

        mAcctStorage.setAccounts(mAppToken.key, allAccounts);
    }

    /**
     * Called on startup when all accounts are loaded.  We need to schedule server
     * notification for every account that was unlinked locally.
     */
    private void scheduleLocallyUnlinkedAccounts() {
        Set/*<DbxAccount>*/ accounts;
        synchronized (this) {
            // Copied under the lock so notifications are scheduled without holding it.
            accounts = new HashSet(mLocallyUnlinkedAccounts);
        }

        for (Object anEffectivelyUnlinkedAcctObj : accounts) {
            CoreBackgroundProcessor.getInstance().notifyServerOfLocalUnlink((DbxAccount)
                    anEffectivelyUnlinkedAcctObj);
        }

    }

    private Iterator snapshotListeners() {
        // The iterator reflects the listener set at this moment. A listener added afterwards is
        // not told about this change.
        return mAcctListeners.iterator();
    }

    private static void notifyListeners(final Iterator/*<AccountListener>*/ listeners,
            final DbxAccount acct) {
        // Listeners run later through postUserCallback, not on the calling thread. The iterator is
        // consumed once.
        CoreAndroidUtil.postUserCallback(new Runnable() {
            @Override
            public void run() {
                while (listeners.hasNext()) {
                    ((AccountListener) listeners.next()).onLinkedAccountChange(acct);
                }
            }
        });
    }

   /**
    * Listen for updates to the set of linked accounts.
    */
    public interface AccountListener {

       /**
        * Called when an account is linked or unlinked.
        *
        * @param acct The account that was linked or unlinked.
        */
        void onLinkedAccountChange(DbxAccount acct);
    }

    /**
     * Persistent storage for the set of accounts.
     */
    interface AccountStorageProvider {

        /**
         * Write the accounts to persistent storage, together with the app key.
         */
        void setAccounts(String appKey, Collection/*<DbxAccount>*/ accounts);

        /** Get all accounts stored in persistent storage. */
        Collection/*<DbxAccount>*/ getAccounts(String appKey, CoreAccountManager accountManager,
                CoreConfig config);
    }

    static class SharedPreferencesAccountStorage implements AccountStorageProvider {
        private static final String PREFKEY_APPKEY = "app_key";
        private static final String PREFKEY_ACCOUNTS = "accounts";

        private final SharedPreferences mPrefs;
        private final CoreLogger mLog;

        public SharedPreferencesAccountStorage(SharedPreferences prefs,
                CoreLogger log) {
            this.mPrefs = prefs;
            mLog = log;
        }

        @Override
        public Collection/*<DbxAccount>*/ getAccounts(String appKey, CoreAccountManager acctManager,
                CoreConfig config) {
            Collection/*<DbxAccount>*/ acct_list = new ArrayList();

            // App key must match.
            String prefsAppKey = mPrefs.getString(PREFKEY_APPKEY, null);
            // A missing or different stored app key yields no accounts. The next setAccounts then
            // overwrites storage with the current key.
            if (null == prefsAppKey) return acct_list;
            if (!prefsAppKey.equals(appKey)) {
                return acct_list;
            }

            // Parse the account.
            String accountListStr = mPrefs.getString(PREFKEY_ACCOUNTS, null);
            if (accountListStr != null) {
                try {
                    // A string that cannot be parsed loses every account. A single bad entry only
                    // skips that entry.
                    JSONArray account_list = new JSONArray(accountListStr);
                    for (int i = 0; i < account_list.length(); i++) {
                        try {
                            acct_list.add(DbxAccount.fromJSON(acctManager, config,
                                    account_list.getJSONObject(i)));
                        } catch (JSONException ex) {
                            mLog.e(TAG, "Ignoring malformed account in persistent linked accounts"
                                    + " set: ", ex);
                        } catch (NativeException ex) {
                            mLog.e(TAG, "Ignoring persistent account with load error: ", ex);
                        }
                    }
                } catch (JSONException ex) {
                    mLog.e(TAG, "Error parsing persistent credentials: ", ex);
                }
            }
            return acct_list;
        }

        @Override
        public void setAccounts(String appKey, Collection/*<DbxAccount>*/ accounts) {
            SharedPreferences.Editor prefsEd = mPrefs.edit();
            // clear() removes every key in these preferences, so they must hold nothing else.
            prefsEd.clear();
            prefsEd.putString(PREFKEY_APPKEY, appKey);

            JSONArray accountList = new JSONArray();
            for (Object account : accounts) {
                DbxAccount a = (DbxAccount) account;
                accountList.put(a.toJSON());
            }
            prefsEd.putString(PREFKEY_ACCOUNTS, accountList.toString());
            // commit() writes synchronously before returning.
            prefsEd.commit();
        }
    }
}
