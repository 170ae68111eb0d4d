/*
 * Sets up and owns the native environment handle. The constructor gathers host, key, locale,
 * device and version values into a Config, passes it to nativeInit for the handle, and prepares a
 * single log upload thread that does not run until startLogUploadThread is called. log,
 * setErrorStatus and setOnline forward to native calls with that handle; log silently drops
 * messages once deinitialized, while the other two throw the stored exception. Only deinitialize
 * ends the initialized state, and finalize releases the handle only after it has run.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

class NativeEnv
{

  /**
   * Log levels numbered 0 through 3; log and setErrorStatus take such a level as an int.
   */
  public static final int LOG_DEBUG = 0;

  public static final int LOG_INFO = 1;

  public static final int LOG_WARNING = 2;

  public static final int LOG_ERROR = 3;

  private static final String TAG = NativeEnv.class
      .getName();

  final long mEnvHandle;

  private final CoreLogger mLog;

  private final NativeEnv.Config mConfig;

  private final NativeThreads mNativeThreads;

  private final NativeLib mLib;

  private boolean mIsInitialized;

  private NativeException mDeinitException;

  NativeEnv(NativeLib lib, CoreConfig coreConfig, File appDir) throws NativeException
  {
    mLib = lib;
    // The logger gets this object before the handle exists; log() forwards only after
    // mIsInitialized is set at the end of the constructor, so anything reaching it earlier is
    // dropped.
    mLog = new CoreLogger(this);

    mConfig = new NativeEnv.Config(coreConfig, appDir);
    mEnvHandle = doInitialize(mConfig);
    mNativeThreads = createNativeThreads();
    // Set last, so a NativeException from doInitialize leaves the constructor before the object
    // ever counts as initialized.
    mIsInitialized = true;
  }

  private long doInitialize(NativeEnv.Config config) throws NativeException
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
      // The handle is freed only after deinitialize has recorded an exception; a still-initialized
      // object is only logged about, never freed.
      nativeFree(mEnvHandle);
    }
  }

  private native long nativeInit(NativeEnv.Config c);

  private native void nativeLog(long envHandle, int level, String tag,
      String text);

  private native boolean nativeSetError(long envHandle, int errorCode, int logLevel, String message);

  private native void nativeSetOnline(long envHandle, boolean online);

  private static native void nativeClassInit();

  final native void nativeLogUploadThread(long nativeHandle, int id);

  static
  {
    NativeLib.ensureLoaded();
    nativeClassInit();
  }

  /**
   * Called by the account once its native app is deinitialized. Later calls throw
   * deinitException, and finalize frees the handle.
   */
  synchronized void deinitialize(NativeException deinitException)
  {
    // Only the first call takes effect; later calls keep the first exception.
    if (mIsInitialized)
    {
      mIsInitialized = false;
      mDeinitException = deinitException;
    }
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

  public NativeEnv.Config getConfig()
  {
    return mConfig;
  }

  public CoreHttpRequestor createHttpRequestor()
  {
    return new CoreStandardHttpRequestor();
  }

  public void log(int level, String tag, String msg)
  {
    // Unlike the checked calls below, logging after deinitialization is dropped rather than
    // throwing.
    if (isInitialized())
    {
      nativeLog(mEnvHandle, level, tag, msg);
    }
  }

  public boolean setErrorStatus(DbxError status, int logLevel, String message) throws NativeException {
    checkInitialized();
    // The DbxError is converted to its native code before the call; the boolean result comes
    // straight from nativeSetError.
    return nativeSetError(
        mEnvHandle, status.getNativeCode(), logLevel, message);
  }

  public void setOnline(boolean online) throws NativeException {
    checkInitialized();
    nativeSetOnline(mEnvHandle, online);
  }

  private synchronized void checkInitialized() throws NativeException
  {
    if (!mIsInitialized)
    {
      // Throws the exception stored by deinitialize, so every later checked call reports the same
      // cause.
      throw mDeinitException;
    }
  }

  private NativeThreads createNativeThreads()
  {
    ArrayList<Runnable> threads = new ArrayList<Runnable>(1);
    threads.add(new Runnable() {
    @Override
    public void run() {
        try {
            // The native call may throw NativeException without declaring it.
            if (false) {
                throw (NativeException) null;
            }
            // Thread id 0 is the only id used, since the list holds this one runnable.
            NativeEnv.this.nativeLogUploadThread(NativeEnv.this.mEnvHandle, 0);
        } catch (NativeException e) {
            // run cannot throw checked exceptions, so a NativeException from the native loop is
            // wrapped in a RuntimeException.
            throw new RuntimeException("NativeEnv log upload thread failed.", e);
        }
    }
    });
    return new NativeThreads("NativeEnv:logUpload", threads, mLog);
  }

  private static boolean isMainThread() {
      try {
          // Any RuntimeException or Error from the UI thread check is reported through CoreAssert
          // and the answer becomes false instead of propagating it.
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
    // A SHUTDOWN code after deinitialize is replaced by the stored exception so callers see the
    // original cause; any other code becomes a new NativeException.
    if ((DbxError.SHUTDOWN.getNativeCode() == nativeErrCode) && (mDeinitException != null))
    {
      throw mDeinitException;
    }
    throw new NativeException(nativeOp, nativeErrCode, nativeMessage);
  }

/**
 * Immutable copy of the values handed to nativeInit; the constructor throws NullPointerException
 * at the first null input, so no Config is built with a null field.
 */
public static class Config {
    public final String apiHost;
    public final String appKey;
    public final String appSecret;
    public final String contentHost;
    public final String locale;
    public final String logAppVersion;
    public final String logDeviceId;
    public final String logDir;
    public final String logSystemModel;
    public final String logSystemVersion;
    public final String notifyHost;
    public final String userAgent;
    public final String webHost;

    Config(CoreConfig coreConfig, File appDir) {
        if (coreConfig == null) {
            throw new NullPointerException("coreConfig");
        }
        this.apiHost = coreConfig.hosts.api;
        if (this.apiHost == null) {
            throw new NullPointerException("apiHost");
        }
        this.contentHost = coreConfig.hosts.content;
        if (this.contentHost == null) {
            throw new NullPointerException("contentHost");
        }
        this.webHost = coreConfig.hosts.web;
        if (this.webHost == null) {
            throw new NullPointerException("webHost");
        }
        this.notifyHost = coreConfig.hosts.notify;
        if (this.notifyHost == null) {
            throw new NullPointerException("notifyHost");
        }
        this.appKey = coreConfig.publicConfig.appKey;
        if (this.appKey == null) {
            throw new NullPointerException("appKey");
        }
        this.appSecret = coreConfig.publicConfig.appSecret;
        if (this.appSecret == null) {
            throw new NullPointerException("appSecret");
        }
        Locale locale = Locale.getDefault();
        if (locale == null) {
            throw new NullPointerException("Locale.getDefault()");
        }
        // Joins language and country with an underscore, for example en and US give en_US, while a
        // locale with no country such as French alone gives fr_.
        this.locale = locale.getLanguage() + "_" + locale.getCountry();
        this.userAgent = coreConfig.userAgent;
        if (this.userAgent == null) {
            throw new NullPointerException("userAgent");
        }
        this.logSystemModel = CoreAndroidUtil.getSystemModel();
        if (this.logSystemModel == null) {
            throw new NullPointerException("logSystemModel");
        }
        this.logSystemVersion = CoreAndroidUtil.getSystemVersion();
        if (this.logSystemVersion == null) {
            throw new NullPointerException("logSystemVersion");
        }
        this.logAppVersion = coreConfig.appVersion;
        if (this.logAppVersion == null) {
            throw new NullPointerException("logAppVersion");
        }
        this.logDeviceId = coreConfig.deviceId;
        if (this.logDeviceId == null) {
            throw new NullPointerException("logDeviceId");
        }
        this.logDir = appDir.toString();
        if (this.logDir == null) {
            throw new NullPointerException("logDeviceId");
        }
    }
}
}
