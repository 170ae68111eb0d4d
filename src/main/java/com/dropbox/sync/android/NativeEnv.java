package com.dropbox.sync.android;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns the native environment handle and one log upload thread. Its lifecycle fields match
 * NativeDatastoreManager's: an initialized flag, a stored deinit exception, and freeing in
 * finalize.
 */
class NativeEnv
{

  public static final int LOG_DEBUG = 0;

  public static final int LOG_INFO = 1;

  public static final int LOG_WARNING = 2;

  public static final int LOG_ERROR = 3;

  private static final String TAG = NativeEnv.class
      .getName();

  final long mEnvHandle;

  private final CoreLogger mLog;

  private final NativeEnv$Config mConfig;

  private final NativeThreads mNativeThreads;

  private final NativeLib mLib;

  private boolean mIsInitialized;

  private NativeException mDeinitException;

  NativeEnv(NativeLib lib, CoreConfig coreConfig, File appDir) throws NativeException
  {
    mLib = lib;
    // The logger gets this env before the native handle exists. log() drops messages until
    // mIsInitialized is set.
    mLog = new CoreLogger(this);

    mConfig = new NativeEnv$Config(coreConfig, appDir);
    mEnvHandle = doInitialize(mConfig);
    // The thread is only built here. It starts in startLogUploadThread.
    mNativeThreads = createNativeThreads();
    mIsInitialized = true;
  }

  private long doInitialize(NativeEnv$Config config) throws NativeException
  {
    long envHandle = nativeInit(config);
    if (0 == envHandle)
    {
      throw new NativeException("nativeInit", DbxError.INTERNAL,
          "Invalid native app handle.");
    }

    return envHandle;
  }

  private native void nativeFree(long nativeHandle);

  @Override
  protected
  void finalize()
  {
    if (mIsInitialized)
    {
      mLog.e(TAG, "NativeEnv finalized without being deinitialized.");
    }
    else if (mDeinitException != null)
    {
      nativeFree(mEnvHandle);
    }
  }

  private native long nativeInit(NativeEnv$Config c);

  private native void nativeLog(long appNativeHandle, int level, String tag,
      String text);

  private native boolean nativeSetError(long appNativeHandle, int statusOrdinal, int status, String message);

  private native void nativeSetOnline(long appNativeHandle, boolean online);

  private static native void nativeClassInit();

  final native void nativeLogUploadThread(long nativeHandle, int id);

  static
  {
    NativeLib.ensureLoaded();
    nativeClassInit();
  }

  public void startLogUploadThread()
  {
    mNativeThreads.initThreads();
  }

  public synchronized boolean isInitialized()
  {
    return mIsInitialized;
  }

  public long getNativeHandle()
  {
    return mEnvHandle;
  }

  public NativeEnv$Config getConfig()
  {
    return mConfig;
  }

  public CoreHttpRequestor createHttpRequestor()
  {
    return new CoreStandardHttpRequestor();
  }

  public void log(int level, String tag, String msg)
  {
    // Messages logged before init completes or after deinit are dropped.
    if (isInitialized())
    {
      nativeLog(mEnvHandle, level, tag, msg);
    }
  }

  public boolean setErrorStatus(DbxError status, int httpStatus, String s) throws NativeException {
    checkInitialized();
    return nativeSetError(
        mEnvHandle, status.getNativeCode(), httpStatus, s);
  }

  public void setOnline(boolean online) throws NativeException {
    checkInitialized();
    nativeSetOnline(mEnvHandle, online);
  }

  /**
   * Throws the stored deinit exception once the env is no longer initialized.
   */
  private synchronized void checkInitialized() throws NativeException
  {
    if (!mIsInitialized)
    {
      throw mDeinitException;
    }
  }

  private NativeThreads createNativeThreads()
  {
    ArrayList<Runnable> threads = new ArrayList<Runnable>(1);
    threads.add(new NativeEnv$1(this));
    return new NativeThreads("NativeEnv:logUpload", threads, mLog);
  }

  private static boolean isMainThread() {
      try {
          // Any failure of the check is reported and answered with false.
          return CoreAndroidUtil.isUiThread();
      } catch (RuntimeException e) {
          CoreAssert.uncaughtExceptionInCallback(e, CoreLogger.getGlobal(), NativeEnv.TAG);
      } catch (Error e) {
          CoreAssert.uncaughtExceptionInCallback(e, CoreLogger.getGlobal(), NativeEnv.TAG);
      }
      return false;
  }


  private synchronized void throwNativeException(String nativeOp, int nativeErrCode, String nativeMessage) throws NativeException
  {
    // A SHUTDOWN error after deinit is replaced by the stored deinit exception, so callers see why
    // the env went away. Every other code gets a new exception.
    if ((DbxError.SHUTDOWN.getNativeCode() == nativeErrCode) && (mDeinitException != null))
    {
      throw mDeinitException;
    }
    throw new NativeException(nativeOp, nativeErrCode, nativeMessage);
  }

}
