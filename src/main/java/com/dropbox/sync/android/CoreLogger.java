package com.dropbox.sync.android;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Logs to the Android log. A logger made for a NativeEnv also hands each line to the native
 * core's log through NativeEnv.log, at levels LOG_DEBUG to LOG_ERROR.
 */
class CoreLogger {
    private static final String TAG = CoreLogger.class.getName();

    /**
     * Usable from the start, before globalInitialize.
     */
    private static final CoreLogger sGlobal = new CoreLogger(null);

    private final NativeEnv mEnv;

    CoreLogger(NativeEnv env) {
        mEnv = env;
    }

    static CoreLogger getGlobal() {
        return sGlobal;
    }

    /**
     * Makes the folder the native core writes its log files into.
     */
    static void globalInitialize(Context context, CoreConfig config, File logDir) {
        CoreFileUtil.prepCacheDirectory(logDir);
        sGlobal.i(TAG, context.getPackageName() + " " + config.appVersion + " logging to " + logDir);
    }

    static void setLatestLinkedUser(String userId) {
        sGlobal.i(TAG, "Latest linked user: " + userId);
    }

    void d(String tag, String msg) {
        log(Log.DEBUG, NativeEnv.LOG_DEBUG, tag, msg);
    }

    void i(String tag, String msg) {
        log(Log.INFO, NativeEnv.LOG_INFO, tag, msg);
    }

    void w(String tag, String msg) {
        log(Log.WARN, NativeEnv.LOG_WARNING, tag, msg);
    }

    void w(String tag, String msg, Throwable t) {
        log(Log.WARN, NativeEnv.LOG_WARNING, tag, msg + '\n' + Log.getStackTraceString(t));
    }

    void e(String tag, String msg) {
        log(Log.ERROR, NativeEnv.LOG_ERROR, tag, msg);
    }

    void e(String tag, String msg, Throwable t) {
        log(Log.ERROR, NativeEnv.LOG_ERROR, tag, msg + '\n' + Log.getStackTraceString(t));
    }

    /**
     * Logs t as an error and returns it, for "throw log.logAndThrow(TAG, new X(..))".
     */
    <T extends Throwable> T logAndThrow(String tag, T t) {
        e(tag, String.valueOf(t.getMessage()), t);
        return t;
    }

    private void log(int priority, int nativeLevel, String tag, String msg) {
        Log.println(priority, tag, msg);
        if (mEnv != null) {
            mEnv.log(nativeLevel, tag, msg);
        }
    }
}
