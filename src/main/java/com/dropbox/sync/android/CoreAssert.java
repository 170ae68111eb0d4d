/*
 * Turns broken invariants and uncaught errors into fatal failures: isTrue logs then throws an
 * AssertionError, unrecoverable attaches the cause and throws through the global logger, and both
 * uncaught-exception handlers log to the caller's logger before passing the error to
 * CoreAndroidUtil.exitOnFatalError.
 */
package com.dropbox.sync.android;

/**
 * Assert a statement is true or die trying.
 */
class CoreAssert {
    private final static String TAG = CoreAssert.class.getName();

    static void isTrue(boolean shouldBeTrue) {
        if (!shouldBeTrue) {
            AssertionError e = new AssertionError("Assertion failed.");
            CoreLogger.getGlobal().e(TAG, "Assertion failed.", e);
            throw e;
        }
    }

    /**
     * The return type lets callers write "throw CoreAssert.unrecoverable(...)", yet the method
     * ends in a throw statement and never returns normally.
     */
    static AssertionError unrecoverable(String msg, Throwable cause) {
        AssertionError e = new AssertionError(msg);
        e.initCause(cause);
        throw CoreLogger.getGlobal().logAndThrow(TAG, e);
    }

    static void uncaughtExceptionOnApiThread(Thread t, Throwable e, CoreLogger log, String logTag) {
        String errorMsg = "Uncaught exception on Sync API thread " + t.getName() + ".";
        log.e(logTag, errorMsg, e);
        CoreAndroidUtil.exitOnFatalError(errorMsg, e, false);
    }

    static void uncaughtExceptionInCallback(Throwable t, CoreLogger log, String logTag) {
        String errorMsg = "Uncaught exception in API callback.";
        log.e(logTag, errorMsg , t);
        CoreAndroidUtil.exitOnFatalError(errorMsg, t, false);
    }
}
