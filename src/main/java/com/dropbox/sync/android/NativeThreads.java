package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Java boilerplate for spawning a set of homogeneous native threads.
 */
class NativeThreads {
    static final String TAG = NativeThreads.class.getName();

    private final int mThreadCount;
    private final String mName;
    /**
     * Raw list of Runnables. The entry at index i runs on thread i.
     */
    private final List mThreadProcs;
    /**
     * Null means not started, or already joined. Guarded by this.
     */
    private List mThreads = null;
    final CoreLogger mLog;

    /**
     * Create this NativeThreads with the specified N Runnable objects,
     * each one which runs one of the threads you wish to spawn.
     *
     * @param name thread name; will be appended by the index.
     * @param threadProcs list of the N runnable implementations.
     * @param logger logger for uncaught exceptions, etc.
     */
    NativeThreads(String name, List threadProcs, CoreLogger logger) {
        // An empty list is rejected before the logger and name are checked. A null threadProcs
        // fails with NullPointerException here. The list is kept by reference, but mThreadCount is
        // fixed now.
        if (threadProcs.isEmpty()) {
            throw new IllegalArgumentException(
                    "Expected at least 1 native thread.");
        }
        mLog = logger;
        if (mLog == null) {
            throw new IllegalArgumentException("logger shouldn't be null.");
        }
        mThreadCount = threadProcs.size();
        mThreadProcs = threadProcs;
        mName = name;
        if (mName == null) {
            throw new IllegalArgumentException("name shouldn't be null.");
        }
    }

    /**
     * Creates one runnable per native thread, as reported by the native
     * thread count.
     */
    NativeThreads(String name,
            long nativeThreadRun, long nativeRunContext, CoreLogger logger) {
        this(name, createNativeThreadProcs(logger, nativeThreadRun, nativeRunContext), logger);
    }

    /**
     * Spawns all of the threads as indicated by the array of Runnables provided
     * in the constructor. If called when already running, does nothing.
     * This must be called externally, it is not called at construction.
     */
    public synchronized void initThreads() {
        // A second call while threads exist returns without starting more.
        if (mThreads != null) {
            // if already initialized, then do nothing.
            return;
        }
        mThreads = new ArrayList();
        for (int i = 0; i < mThreadCount; i++) {
            // Note: each thread has a thread-name that is simply (name)[index]
            Thread thread =
                    new Thread((Runnable) mThreadProcs.get(i), mName + "[" + i + "]");
            // Uncaught failures, including the RuntimeException wrapping a NativeException, go to
            // CoreAssert instead of the default handler.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread t, final Throwable e) {
                    CoreAssert.uncaughtExceptionOnApiThread(t, e, mLog, TAG);
                }
            });
            thread.start();
            mThreads.add(thread);
        }
    }

    /**
     * Interrupts only; mThreads stays set, so initThreads will not start new threads.
     */
    public synchronized void interruptThreads() {
        // The lock is held while iterating over mThreads.
        if (mThreads != null) {
            for (Thread thread : (List<Thread>) mThreads) {
                thread.interrupt();
            }
        }
    }

    /** This is a blocking call that interrupts and joins each of the
     * threads. This blocks the current thread.
     * <p/>
     * Afterwards the thread list is set to null, so a subsequent call to
     * initThreads() creates a new set of threads.
     */
    public void joinThreads() {
        List threads;
        synchronized (this) {
            // The list is read under the lock, but the joins happen outside it. A long join
            // therefore does not block initThreads or interruptThreads.
            threads = mThreads;
            if (threads == null) {
                return;
            }
        }
        for (Thread thread : (List<Thread>) threads) {
            thread.interrupt();
            try {
                // note, this is potentially a blocking call.
                thread.join();
            } catch (InterruptedException e) {
                // mark the interrupt flag again and then stop joining.
                Thread.currentThread().interrupt();
                // The remaining threads are neither interrupted nor joined, yet mThreads is still
                // cleared below.
                break;
            }
        }
        synchronized (this) {
            mThreads = null;
        }
    }

    /**
     * Create one runnable per native thread, each of which calls
     * NativeThreads.nativeRunThread with its thread index.
     *
     * @param nativeThreadRun Handle passed to the native run call and
     *                        used to get the native thread count.
     * @param nativeRunContext Context handle passed to the native run call.
     */
    private static List createNativeThreadProcs(
            final CoreLogger logger,
            final long nativeThreadRun,
            final long nativeRunContext) {
        int threadCount = nativeGetThreadCount(nativeThreadRun);
        // Zero and negative counts are both rejected, because the constructor requires at least
        // one runnable.
        if (threadCount <= 0) {
            throw logger.logAndThrow(TAG, new RuntimeException(
                    "Invalid native thread count: " + threadCount));
        }

        // One runnable per native thread index
        List threadProcs = new ArrayList(threadCount);
        for (int i = 0; i < threadCount; i++) {
            // Each runnable captures its own index; the loop variable changes.
            final int threadIndex = i;
            threadProcs.add(
                new Runnable() {
                    public void run() {
                        try {
                            nativeRunThread(
                                    nativeThreadRun,
                                    nativeRunContext,
                                    threadIndex);
                        } catch (NativeException e) {
                            // Rethrown unchecked so the thread's uncaught-exception handler
                            // reports it.
                            throw new RuntimeException("Native thread failed.", e);
                        }
                    }
                }
            );
        }
        return threadProcs;
    }

    /**
     * Returns the number of native threads to run for the given handle.
     * @param nativeThreadRun - native handle.
     * @return The number of native threads to run.
     */
    private static native int nativeGetThreadCount(long nativeThreadRun);

    static native void nativeRunThread(long nativeThreadRun,
                                       long nativeRunContext,
                                       int threadIndex) throws NativeException;
}
