package com.dropbox.sync.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.TextUtils;

import com.dropbox.client2.android.AuthActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Handles linking with a Dropbox account.
 *
 * <p>
 * To link with a user's Dropbox account, use the {@link #startLink} method. This will bring
 * up an activity to allow the user to sign in to Dropbox and link their Dropbox
 * account with your app. Once linked, {@link #getLinkedAccount()} returns the
 * {@code DbxAccount} for that user.
 * </p>
 *
 * <p>
 * To unlink, use {@link #unlink()}. If the user wants to be linked again, it will
 * require them to use {@link #startLink} and go through the "Link with Dropbox"
 * flow again.
 * </p>
 *
 * <p>
 * Only a single Dropbox account can be linked at a time.
 * </p>
 *
 * @see DbxAccount
 */
public class DbxAccountManager {

    /**
     * The version of this Dropbox library.
     */
    public static final String SDK_VERSION_NAME = "2.1.2";

    /**
     * Stored credentials live in this private preferences file. A different name would start from
     * empty storage and lose any account linked earlier.
     */
    private static final String SHARED_PREFS_NAME = "dropbox-credentials";

    private static final String TAG = DbxAccountManager.class.getName();

    private final CoreAccountManager mAcctMgr;
    /**
     * Maps each caller's listener to the proxy registered with the core manager. It is only
     * touched inside the synchronized addListener and removeListener.
     */
    private final Map /* AccountListener -> AccountListener */ mListeners = new HashMap();
    private final CoreLogger mLog = CoreLogger.getGlobal();

    private DbxAccountManager(CoreAccountManager acctMgr) {
        mAcctMgr = acctMgr;
        CoreConfig coreConfig = mAcctMgr.getCoreConfig();
        mLog.i(TAG, "Dropbox initialized for application: " + coreConfig.publicConfig.appKey
            + " (" + coreConfig.userAgent + ")");
    }

    // The special lock for initializing the singleton instance.
    private final static Object sInitializeLock = new Object();

    // The global singleton instance for this application.  Only exists after an explicit call to
    // "getInstance()".  This instance is shared potentially by multiple independent threads, so all
    // calls to publicly accessible methods must make sure to protect the internal state.
    private static DbxAccountManager sInstance = null;

    /**
     * Returns the global Dropbox instance, initializing it if necessary.  If this is the first
     * call to this method in this process, then the global instance is initialized with the
     * passed-in {@code applicationContext}, {@code key} and {@code secret}.  Once initialized,
     * subsequent calls to this method return the same object.
     *
     * <p>
     * The passed-in context must be an application context, for example the result of
     * {@link Context#getApplicationContext()}.
     * </p>
     *
     * <p class="caution">
     * <b>Warning:</b> A later call with a different configuration is considered a programming
     * error and a {@link ConfigurationMismatchException} will be thrown.
     * </p>
     *
     * @param applicationContext The application context associated with your application.
     * @param key Your app key.
     * @param secret Your app secret.
     *
     * @throws IllegalStateException If your application doesn't have the
     *     {@link android.Manifest.permission#INTERNET} and
     *     {@link android.Manifest.permission#ACCESS_NETWORK_STATE} permissions.
     * @throws IllegalStateException If your app hasn't included the {@link DbxAuthActivity},
     *     the {@link AuthActivity} or the {@link DbxSyncService} in its manifest.
     * @throws IllegalArgumentException If {@code applicationContext} isn't an application context
     */
    public static DbxAccountManager getInstance(Context applicationContext, String key,
        String secret) {
        // Credentials are kept in the app-private preferences file named above.
        SharedPreferences prefs = applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
        CoreAccountManager.AccountStorageProvider provider = new CoreAccountManager.SharedPreferencesAccountStorage(prefs, CoreLogger.getGlobal());
        DbxConfig config = new DbxConfig(key, secret);
        return getInstance(applicationContext, config, CoreConfig.Hosts.DEFAULT, provider);
    }

    static DbxAccountManager getInstance(Context applicationContext,
        DbxConfig config, CoreConfig.Hosts hosts,
        CoreAccountManager.AccountStorageProvider storageProvider) {

        if (applicationContext == null) throw new NullPointerException(
            "applicationContext shouldn't be null.");
        if (config == null) throw new NullPointerException("config shouldn't be null.");

        // Validation runs before the lock and on every call, even when the instance already
        // exists. A bad manifest or missing permission therefore throws on any call.
        AppConfigStrings appConfigStrings = validateAppContext(applicationContext,
            config);

        CoreConfig coreConfig = new CoreConfig(config, hosts, appConfigStrings.userAgent,
            appConfigStrings.appVersion, appConfigStrings.deviceId);

        // Check-and-create happens under one lock, so concurrent first calls build only one
        // manager.
        synchronized (sInitializeLock) {
            // On later calls only the DbxConfig is compared. Different hosts or a different
            // storage provider still return the existing instance.
            if (sInstance == null) {
                /* We're initializing for the first time. */
                CoreAccountManager mgr = new CoreAccountManager(applicationContext,
                    coreConfig, storageProvider);
                sInstance = new DbxAccountManager(mgr);
            } else {
                /* We've already initialized and the application is trying to reinitialize
                 * (which it shouldn't.)
                 */
                if (!config.equals(sInstance.mAcctMgr.getConfig())) {
                    throw new ConfigurationMismatchException("Dropbox.ensureInitialized called with" +
                        " different configuration.");
                }
            }
            return sInstance;
        }
    }

    /**
     * For code that runs after setup, such as DbxAuthActivity. It throws until the four-argument
     * getInstance has run in this process.
     */
    static DbxAccountManager getInstance() {
        synchronized (sInitializeLock) {
            if (sInstance == null) throw new IllegalStateException("Dropbox isn't initialized.");
            return sInstance;
        }
    }

    static boolean hasInstance() {
        synchronized (sInitializeLock) {
            return sInstance != null;
        }
    }

    /**
     * Throws when any account is already linked, so a link flow can only start from the unlinked
     * state.
     */
    private CoreAccountManager getSingleAccountManagerOrThrow() {
        CoreAccountManager acctMgr = getAccountManager();
        if (acctMgr.hasLinkedAccount()) {
            throw new MultipleAccountsException("Can't start link when an account is already linked.  Unlink first.");
        }
        return acctMgr;
    }

    /**
     * Starts the Dropbox-for-Android authentication process.  This only needs to be called when
     * {@code DbxAccountManager.hasLinkedAccount()} returns false.
     *
     * @param fromActivity The {@link android.app.Activity} that should be used to start the
     *     authentication process.
     * @param requestCode Used to identify the link request in
     *     {@link android.app.Activity#onActivityResult}.
     *
     * @throws MultipleAccountsException If this manager already has a linked account.
     */
    public void startLink(Activity fromActivity, int requestCode) {
        getSingleAccountManagerOrThrow().startLink(fromActivity, requestCode);
    }

    /**
     * Starts the Dropbox-for-Android authentication process.  This only needs to be called when
     * {@code DbxAccountManager.hasLinkedAccount()} returns false.
     *
     * @param fromFragment The {@link android.app.Fragment} that should be used to start the
     *     authentication process.
     * @param requestCode Used to identify the link request in
     *     {@link android.app.Fragment#onActivityResult}.
     *
     * @throws MultipleAccountsException If this manager already has a linked account.
     */
    @TargetApi(11)
    public void startLink(Fragment fromFragment, int requestCode) {
        getSingleAccountManagerOrThrow().startLink(fromFragment, requestCode);
    }

    /**
     * Starts the Dropbox-for-Android authentication process.  This only needs to be called when
     * {@code DbxAccountManager.hasLinkedAccount()} returns false.
     *
     * @param fromFragment The {@link android.support.v4.app.Fragment} that should be used to start
     *     the authentication process.
     * @param requestCode Used to identify the link request in
     *     {@link android.support.v4.app.Fragment#onActivityResult(int,int,android.content.Intent)}.
     *
     * @throws MultipleAccountsException If this manager already has a linked account.
     */
    public void startLink(android.support.v4.app.Fragment fromFragment, int requestCode) {
        getSingleAccountManagerOrThrow().startLink(fromFragment, requestCode);
    }

    /**
     * Unlinks a Dropbox account from the local application.  Since your application is only
     * allowed to have at most one account linked at a time, we don't need to specify which
     * account you want to unlink.
     */
    public void unlink() {
        getAccountManager().unlinkAll();
    }

    /**
     * Indicates whether an account is linked.  In most cases, this is used to check if
     * you need to start the Dropbox-for-Android authentication process.
     */
    public boolean hasLinkedAccount() {
        return getAccountManager().hasLinkedAccount();
    }

    /**
     * Returns the linked {@link DbxAccount}.
     *
     * @throws RuntimeException If more than one account has been linked.
     */
    public DbxAccount getLinkedAccount() {
        try {
            return getAccountManager().getSingleLinkedAccount();
        } catch (MultipleAccountsException ex) {
            // MultipleAccountsException is an IllegalStateException. Here it is logged and
            // rethrown wrapped in a plain RuntimeException.
            throw mLog.logAndThrow(TAG, new RuntimeException("More than one account linked.", ex));
        }
    }

    CoreAccountManager getAccountManager() {
        return mAcctMgr;
    }

    /**
     * A listener that gets notified whenever the linked account state changes for a
     * {@link DbxAccountManager}.
     *
     * <p>
     * If you add an account listener, make sure you also remove it with
     * {@link DbxAccountManager#removeListener} when it's no longer needed, so the manager
     * doesn't keep it alive.
     * </p>
     */
    public static interface AccountListener {
        /**
         * Called when the linked account changes.
         */
        void onLinkedAccountChange(DbxAccountManager accountManager, DbxAccount newAccount);
    }

    /**
     * Registers a listener that is notified whenever this manager's linked account changes. See
     * {@link AccountListener} for more information.
     */
    public synchronized void addListener(final AccountListener listener) {
        // Null is ignored, and so is a listener that is already registered, so adding twice never
        // notifies twice.
        if (listener == null) return;
        if (mListeners.containsKey(listener)) return;
        // The core callback receives only the account; the proxy supplies this manager as the
        // first argument.
        CoreAccountManager.AccountListener proxyCallback = new CoreAccountManager.AccountListener() {
            public void onLinkedAccountChange(DbxAccount newAccount) {
                listener.onLinkedAccountChange(DbxAccountManager.this, newAccount);
            }
        };
        mAcctMgr.addListener(proxyCallback);
        // The proxy is kept so removeListener can unregister the exact object handed to the core
        // manager.
        mListeners.put(listener, proxyCallback);
    }

    /**
     * Removes a listener from this manager. See {@link AccountListener} for more information. No
     * action is taken if the listener wasn't added in the first place, so it's safe to pass in
     * whatever listener you want to remove. Passing in {@code null} is also safe, although it
     * will have no effect.
     */
    public synchronized void removeListener(AccountListener listener) {
        if (listener == null) return;
        // An unknown listener yields null and nothing changes.
        CoreAccountManager.AccountListener proxy = (CoreAccountManager.AccountListener)mListeners.get(listener);
        if (proxy != null) {
            mAcctMgr.removeListener(proxy);
            mListeners.remove(listener);
        }
    }

    /**
     * An exception that indicates that the application is trying to link multiple accounts.  This
     * class of application can only safely manage a single account.
     */
    public static class MultipleAccountsException extends java.lang.IllegalStateException {
        public static final long serialVersionUID = 1;

        MultipleAccountsException(String message) {
            super(message);
        }
    }

    /**
     * An exception that indicates that the application is trying to initialize
     * {@link DbxAccountManager} with two different configurations.  There is
     * only support for a single global configuration per application, and different
     * configurations are considered programming errors.
     */
    public static class ConfigurationMismatchException extends java.lang.IllegalArgumentException {
        public static final long serialVersionUID = 1;

        ConfigurationMismatchException(String message) {
            super(message);
        }
    }

    /**
     * This is so we can return multiple values from validateAppContext
     */
    static class AppConfigStrings {
        final String userAgent;
        final String appVersion;
        final String deviceId;

        AppConfigStrings(String userAgent, String appVersion, String deviceId) {
            this.userAgent = userAgent;
            this.appVersion = appVersion;
            this.deviceId = deviceId;
        }
    }

    // Ensure that the application context is suitable for use.  There are several
    // issues we need to ensure to avoid run-time exceptions that could crash in a user's app.
    private static AppConfigStrings validateAppContext(Context applicationContext, DbxConfig config) {
        /* Validate Application Context is not Activity Context. */
        if (applicationContext == null) throw new IllegalArgumentException("The provided context is null.");
        // This is an identity check. An Activity returns its Application here, not itself, so
        // activity contexts are rejected.
        if (applicationContext.getApplicationContext() != applicationContext) throw new IllegalArgumentException("The provided context isn't an application context.");

        PackageManager pm;
        String packageName;
        PackageInfo packageInfo;

        try {
            pm = applicationContext.getPackageManager();
            CoreAssert.isTrue(pm != null);
            packageName = applicationContext.getPackageName();
            // Without GET_ACTIVITIES and GET_SERVICES the activities and services arrays are null,
            // and every required component would look missing.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
            CoreAssert.isTrue(packageInfo != null);
        } catch (PackageManager.NameNotFoundException ex) {
            // this shouldn't happen!
            throw CoreLogger.getGlobal().logAndThrow(TAG, new RuntimeException(
                "Unable to get package info for app package.", ex));
        }

        /* Validate Core and Auth Activities Included */
        Set activities = new HashSet();
        // With validation off the set stays empty and no activity is required.
        if (config.validateApplicationDAuthConfig) {
            activities.add(DbxAuthActivity.class.getName());
            activities.add(AuthActivity.class.getName());
        }
        // Start from the required names and remove each declared one. Whatever is left is missing
        // and gets listed in the exception; null entries are skipped.
        if (packageInfo.activities != null) {
            for (ActivityInfo info : packageInfo.activities) {
                if (info == null || info.name == null) {
                    continue;
                }
                activities.remove(info.name);
            }
        }
        if (!activities.isEmpty()) {
            throw new IllegalStateException("Required Sync API Activity isn't included in application manifest: " + TextUtils.join(", ", activities));
        }

        /* Validate Required Services Included */
        Set services = new HashSet();
        // The sync service is required whether or not auth validation is on.
        services.add(DbxSyncService.class.getName());
        if (packageInfo.services != null) {
            for (ServiceInfo info : packageInfo.services) {
                if (info == null || info.name == null) {
                    continue;
                }
                services.remove(info.name);
            }
        }
        if (!services.isEmpty()) {
            throw new IllegalStateException("Required Sync API Service isn't included in application manifest: " + TextUtils.join(", ", services));
        }

        /* Required Permissions Included */
        Set<String> requiredPermissions = new HashSet<String>();
        requiredPermissions.add(android.Manifest.permission.INTERNET);
        requiredPermissions.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Permissions are checked for this process's own pid and uid.
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        for (String perm : requiredPermissions) {
            int ret = applicationContext.checkPermission(perm, pid, uid);
            if (ret != PackageManager.PERMISSION_GRANTED) {
                throw new IllegalStateException("Required Sync API permission '" + perm
                    + "' isn't granted.  Check your application manifest to ensure you've included"
                    + " the necessary <uses-permission> entries.");
            }
        }

        /* If using DAuth, check the Default Auth configuration is enabled. */
        if (config.validateApplicationDAuthConfig) {
            // Runs only when auth validation is requested.
            AuthActivity.checkAppBeforeAuth(applicationContext, config.appKey, false);
        }

        /* Create a Readable User Agent. */
        String locale = Locale.getDefault().toString();
        // For package com.example.app, versionCode 42 and locale en_US, this starts
        // "com.example.app/42 DropboxSync/2.1.2 (Android; " and ends "; en_US)".
        StringBuilder agentBuilder = new StringBuilder();
        //noinspection deprecation
        agentBuilder.append(applicationContext.getPackageName()).append('/').append(packageInfo.versionCode);
        agentBuilder.append(' ');
        agentBuilder.append("DropboxSync/").append(DbxAccountManager.SDK_VERSION_NAME);
        agentBuilder.append(" (Android; ").append(CoreAndroidUtil.getSystemVersion()).append("; ");
        agentBuilder.append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(" ").append(Build.CPU_ABI).append("; ");
        agentBuilder.append(locale).append(")");

        /* Create App Version. */
        StringBuilder versionBuilder = new StringBuilder();
        // For versionCode 42 this gives "42 Dropbox-Sync-Sdk-Android/2.1.2".
        versionBuilder.append(packageInfo.versionCode).append(' ');
        versionBuilder.append("Dropbox-Sync-Sdk-Android/").append(DbxAccountManager.SDK_VERSION_NAME);

        /* Create Device Details */
        String deviceId = CoreAndroidUtil.getDeviceId(applicationContext);

        return new AppConfigStrings(agentBuilder.toString(), versionBuilder.toString(), deviceId);
    }

}
