package com.dropbox.sync.android;

/**
 * Wrapper around a native app handle created within a NativeEnv.
 *
 * A NativeApp sits on top of its enclosing NativeEnv, so you can use
 * a NativeApp only as long as its associated NativeEnv.  If you use the
 * handle from <code>getNativeHandle()</code>, keep a reference to the
 * NativeEnv for as long as you keep the handle.
 */
class NativeApp {

    private native long nativeInit(long envHandle,
                                   String key, String secret,
                                   String userAgent);
    private native void nativeDeinit(long appHandle);
    private native void nativeFree(long appHandle);

    private native void nativeUnlinkAuth(long appHandle);
    private native DbxAccountInfo nativeGetAccountInfo(long appHandle,
            NativeApp.AccountInfoBuilder builder);

    private static native void nativeClassInit();

    private static final String TAG = NativeApp.class.getName();

    private final long mAppHandle;
    private final NativeLib mLib;
    private final NativeEnv mEnv;
    private final CoreLogger mLog;
    private final NativeApp.UnlinkListener mUnlinkListener;

    /**
     * mIsInitialized and mDeinitException are changed only under this object's lock.
     */
    private boolean mIsInitialized;
    private NativeException mDeinitException;

    static {
        NativeLib.ensureLoaded();
        nativeClassInit();
    }

    /**
     * Create a new NativeApp corresponding to this environment.
     *
     * <b>Lifecycle Notes:</b>
     * <p>
     * The native object is released in the finalizer, and only once this
     * NativeApp has been deinitialized.
     */
     
    NativeApp(NativeLib lib, NativeEnv env,
              String userAgent, DbxToken token,
              NativeApp.UnlinkListener listener)
            throws NativeException 
    {
        mLib = lib;
        mEnv = env;
        mLog = new CoreLogger(env);
        mUnlinkListener = listener;

        // The handle depends on env, which must outlive it.
        mAppHandle = nativeInit(env.getNativeHandle(), token.key, token.secret, userAgent);
        if (0 == mAppHandle) {
            // native code didn't throw, but it didn't return a valid value either.
            throw new NativeException("nativeInit", DbxError.INTERNAL, "Invalid native app handle.");
        }

        // Set only once a nonzero handle exists, so a constructor that throws leaves it false.
        mIsInitialized = true;
    }

  /**
   * Kill off this NativeApp, using the specified <code>SHUTDOWN</code>-type
   * exception to signal to clients that the underlying app is dead.  This
   * makes the existing underlying object inaccessible.  The native object
   * is freed later, when this NativeApp object is finalized.
   */
   
    public void deinitialize(NativeException deinitException) {
        // checkInitialized throws the saved exception, and throwing a null would raise
        // NullPointerException instead.
        if (deinitException == null) {
            throw new IllegalArgumentException("deinitException shouldn't be null.");
        }

        // The state changes under the lock so only one caller reaches nativeDeinit; a repeat call
        // returns without touching native code.
        synchronized (this) {
            if (!mIsInitialized) {
                // Already deinitialized
                return;
            }

            mIsInitialized = false;
            mDeinitException = deinitException;
        }
        // Runs outside the lock. Later checkInitialized calls already see the deinitialized state.
        nativeDeinit(mAppHandle);
    }

    @Override
    protected void finalize() {
        if (mIsInitialized) {
            mLog.e(TAG, "NativeApp finalized without being deinitialized.");
            // And we're not going to call nativeFree since the underlying object
            // is still in use.
        } else if (mDeinitException != null) {
            nativeFree(mAppHandle);
        }
    }

    /**
     * Return the NativeLib this NativeApp was created in.
     */
     
    public NativeLib getNativeLib() {
        return mLib;
    }

    /**
     * Return the underlying native handle.
     */
    public long getNativeHandle() {
        return mAppHandle;
    }

    /**
     * Return our NativeEnv.
     */
    public NativeEnv getEnv() {
        return mEnv;
    }

    public void unlinkAuth() throws NativeException {
        checkInitialized();
        nativeUnlinkAuth(mAppHandle);
    }

    public DbxAccountInfo getAccountInfo() throws NativeException {
        checkInitialized();
        return nativeGetAccountInfo(mAppHandle, new NativeApp.AccountInfoBuilder());
    }

    /**
     * Throw the saved <code>SHUTDOWN</code> exception if this object has been
     * deinitialized.
     */
    private synchronized void checkInitialized() throws NativeException {
        if (!mIsInitialized) {
            // Callers get the same exception that was passed to deinitialize.
            throw this.mDeinitException;
        }
    }

    /**
     * Helper method that gets called by the native lib to trigger the
     * UnlinkListener.
     */
    private void onUnlink() {
        // Listener failures are caught and reported here, so none propagate back into the native
        // caller.
        try {
            if (mUnlinkListener != null) {
                mUnlinkListener.onUnlink();
            }
        } catch (RuntimeException ex) {

            CoreAssert.uncaughtExceptionInCallback(ex, CoreLogger.getGlobal(), TAG);
        } catch (Error err) {

            CoreAssert.uncaughtExceptionInCallback(err, CoreLogger.getGlobal(), TAG);
        }
    }

    /**
     * Throw the appropriate exception.
     *
     *
     * @throws NativeException type that's appropriate for <code>code</code>.
     */
    private synchronized void throwNativeException(String method, int code, String message)
            throws NativeException {
        // Synchronized so it reads mDeinitException consistently with deinitialize.
        if (DbxError.SHUTDOWN.getNativeCode() == code && mDeinitException != null) {
            // If the app has already shut down, go ahead and throw the original exception that
            // shut down the app.
            throw mDeinitException;
        }

        throw new NativeException(method, code, message);
    }

 static class AccountInfoBuilder {
    public AccountInfoBuilder() {
    }

    /**
     * Passed to nativeGetAccountInfo as the factory for its returned DbxAccountInfo.
     */
    public DbxAccountInfo create(String displayName, String userId, String country, String referralLink) {
      return new DbxAccountInfo(userId, displayName, country, referralLink);
    }
  }

public interface UnlinkListener {
  
  /**
   * Called through NativeApp.onUnlink, which catches any RuntimeException or Error thrown.
   */
  void onUnlink();
}
}
