/*
 * Wraps one native datastore manager handle for a DbxDatastoreManager owner. The constructor gets
 * the handle from nativeInit using the app's native handle and a path, then starts native threads.
 * After that, each datastore operation passes checkInitialized and forwards the handle to a native
 * call. shutDown ends the initialized state once, records the exception later calls throw,
 * interrupts the threads and shuts the native side down; finalize later joins the threads and
 * frees the handle. Native code calls statusCallback and listCallback, which reach the owner only
 * while it is still reachable.
 */
package com.dropbox.sync.android;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

class NativeDatastoreManager {

  private static String TAG = NativeDatastoreManager.class.getName();

  // Called from native code to fill the set passed to nativeListDsIds.
  private static void addStringToSet(Set<String> s, String str) {
    s.add(str);
  }

  private final NativeApp mApp;
  /**
   * Held weakly so this wrapper does not keep its owner alive; once the owner is collected, the
   * native callbacks find null and do nothing.
   */
  private final WeakReference<DbxDatastoreManager> mOwner;
  private final long mNativeHandle;
  private final CoreLogger mLog;
  private final NativeThreads mNativeThreads;

  private boolean mIsInitialized;

  private static native long nativeGetRunFuncs();

  private native long nativeInit(long appHandle, String path);

  private static native void nativeFree(long handle);

  private static native void nativeShutDown(long handle);

  private static native void nativeListDsIds(long handle, Set<String> dsIds);

  private static native long nativeOpenDs(long handle, String dsId);

  private static native long nativeOpenOrCreateDs(long handle, String dsId);

  private static native void nativeDeleteDs(long handle, String dsId);

  private static native int nativeGetSyncStatus(long handle);

  private static native void nativeSetOrClearListCallback(long handle, boolean enable);

  private static native void nativeClassInit();

  static {
    NativeLib.ensureLoaded();
    nativeClassInit();
  }

  /**
   * Set by the first shutDown and thrown by checkInitialized on every later checked call, so
   * callers see the cause of the shutdown.
   */
  private NativeException mDeinitException = null;

  NativeDatastoreManager(
      NativeApp app, DbxDatastoreManager owner, String path) throws NativeException {
    if (app == null) {
      throw new NullPointerException("App must be non-null.");
    }
    mApp = app;

    if (owner == null) {
      throw new NullPointerException("Owner must be non-null.");
    }
    mOwner = new WeakReference<>(owner);

    mLog = new CoreLogger(mApp.getEnv());

    mNativeHandle = nativeInit(mApp.getNativeHandle(), path);
    // A zero handle means native initialization failed; no threads exist yet, so throwing here
    // leaves nothing to shut down.
    if (mNativeHandle == 0) {
      throw new NativeException("nativeInit", DbxError.INTERNAL, "Invalid native DatastoreManager handle.");
    }

    mNativeThreads = new NativeThreads(
       "NativeDatastoreManager", nativeGetRunFuncs(), mNativeHandle, mLog);

    // Set before starting threads because shutDown returns early when not initialized, which would
    // make the cleanup in the catch below do nothing.
    mIsInitialized = true;
    try {
      mNativeThreads.initThreads();
    } catch (Error e) {
      // A thread start failure shuts the native side down, then the original Error still
      // propagates to the caller.
      shutDown(new NativeException("initThreads", DbxError.INTERNAL, "Failed to start native threads."));
      throw e;
    }
  }

  @Override
  protected void finalize() {
    if (mIsInitialized) {
      mLog.e(TAG, "NativeDatastoreManager finalized without being deinitialized.");
    } else if (mDeinitException != null) {
      // Threads are joined first so none is still using the handle when it is freed; nothing is
      // freed while the object is still initialized.
      mNativeThreads.joinThreads();
      nativeFree(mNativeHandle);
    }
  }

  public void shutDown(NativeException deinitException) {
    if (deinitException == null) {
      throw new NullPointerException("deinitException");
    }

    // Only the first call gets past this block; later calls return, so the threads are interrupted
    // and nativeShutDown runs at most once.
    synchronized (this) {
      if (!mIsInitialized) {
        return;
      }
      mIsInitialized = false;
      mDeinitException = deinitException;
    }

    if (mNativeThreads != null) {
      mNativeThreads.interruptThreads();
    }
    nativeShutDown(mNativeHandle);
  }

  public synchronized boolean isInitialized() {
    return mIsInitialized;
  }

  public Set listDatastoreIds()
      throws NativeException {
    checkInitialized();
    // The native call fills this set through addStringToSet, so an id reported twice appears once.
    Set<String> dsIds = new HashSet<String>();
    nativeListDsIds(mNativeHandle, dsIds);
    return dsIds;
  }

  public NativeDatastore openDatastore(String dsId) throws NativeException {
    checkInitialized();
    return new NativeDatastore(nativeOpenDs(mNativeHandle, dsId));
  }

  public NativeDatastore openOrCreateDatastore(String dsId) throws NativeException {
    checkInitialized();
    return new NativeDatastore(nativeOpenOrCreateDs(mNativeHandle, dsId));
  }

  public NativeDatastore createDatastore() throws NativeException {
    checkInitialized();
    return new NativeDatastore(nativeOpenOrCreateDs(mNativeHandle, null));
  }

  public void deleteDatastore(String dsId) throws NativeException {
    checkInitialized();
    nativeDeleteDs(mNativeHandle, dsId);
  }

  public void setListCallbackEnabled(boolean enable) {
    nativeSetOrClearListCallback(mNativeHandle, enable);
  }

  private synchronized void checkInitialized() throws NativeException {
    if (!mIsInitialized) {
      throw mDeinitException;
    }
  }

  DbxSyncService.ActivityTracker.State getActivityState() {
    // Any bit in mask 3 gives FOREGROUND, otherwise bit 8 gives BACKGROUND, otherwise IDLE; for
    // example 9 & 3 = 1 gives FOREGROUND, 8 gives BACKGROUND, 4 gives IDLE.
    int syncStatusBits = nativeGetSyncStatus(mNativeHandle);
    if ((syncStatusBits & 3) != 0)
      return DbxSyncService.ActivityTracker.State.FOREGROUND;
    else if ((syncStatusBits & 8) != 0)
      return DbxSyncService.ActivityTracker.State.BACKGROUND;
    else {
      return DbxSyncService.ActivityTracker.State.IDLE;
    }
  }

  // Called from native code.
  private void statusCallback() {
    DbxDatastoreManager manager = mOwner.get();
    // Both RuntimeException and Error from the owner are reported through CoreAssert instead of
    // propagating back into the native caller.
    if (manager != null)
      try {
        manager.statusCallback();
      } catch (RuntimeException e) {
        CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
      } catch (Error e) {
        CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
      }
    }

  // Called from native code.
  private void listCallback() {
    DbxDatastoreManager manager = mOwner.get();
    if (manager != null)
      try {
        manager.listCallback();
      } catch (RuntimeException e) {
        CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
      } catch (Error e) {
        CoreAssert.uncaughtExceptionInCallback(e, mLog, TAG);
      }
  }
}
