/*
 * Performs HTTP requests for a native environment. The entry points httpRequest, httpGetToFile and
 * httpPutFile route to doPost, doGet, doGetToFile and doPutFile. Each of those builds headers with
 * makeHeaders, runs one request on the requestor taken from NativeEnv, and wraps the status and
 * any buffered body in a NativeHttpResponse. Failures never propagate from an entry point: any
 * Throwable is mapped by getNativeErrorInfo to a DbxError and a log level, recorded with
 * setErrorStatus, and null is returned. A synchronized shutdown flag, set by httpShutDown, makes
 * later failures report SHUTDOWN, and file transfers push progress to a native pointer through
 * nativeUpdateFileProgress.
 */
package com.dropbox.sync.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

class NativeHttp
{
    private static final String TAG = NativeHttp.class.getName();
    private static final boolean DEBUG_LOG_HTTP = false;  // false for release, true for development
    private final CoreLogger mLog;
    private final NativeEnv mEnv;
    private final CoreHttpRequestor mRequestor;
    /**
     * Scratch buffer reused by every stream and file copy in the do* methods, so all transfers of
     * one instance share this single allocation.
     */
    private final byte[] mBuffer;

    /**
     * Read and written only through the synchronized accessors, so a failure seen on one thread
     * observes a shutdown set on another.
     */
    private boolean mIsShutDown = false;

    static {
        // The library must be loaded first, or the native nativeClassInit below cannot be bound
        // and called.
        com.dropbox.sync.android.NativeLib.ensureLoaded();
        nativeClassInit();
    }

    NativeHttp() {
        // Initialize to dummy values.  None are used.
        mLog = null;
        mEnv = null;
        mRequestor = null;
        mBuffer = null;
    }

    NativeHttp(NativeEnv nativeEnv) {
        // The logger, the requestor and the config read later by makeUserAgentHeader all come from
        // the same env.
        mLog = new CoreLogger(nativeEnv);
        mEnv = nativeEnv;
        mRequestor = mEnv.createHttpRequestor();
        mBuffer = new byte[CoreIOUtil.DEFAULT_COPY_BUFFER_SIZE];
    }

    /*
     * Should not be synchronized!
     */
    private void httpShutDown() {
        try {
            // The flag is set before the requestor shuts down, so requests aborted by that
            // shutdown are classified as SHUTDOWN at info level rather than as network failures.
            setShutDown(true);
            mRequestor.shutDown();
        } catch (Throwable t) {
            // Failures are reported here instead of thrown, because the method has no way to
            // return an error.
            CoreAssert.uncaughtExceptionInCallback(t, mLog, TAG);
        }
    }

    /**
     * A non-null body selects POST and a null body selects GET. On failure the error status is set
     * on the env and null is returned, so callers must treat null as failure and read that status.
     */
    private NativeHttpResponse httpRequest(final String url,
                                           final String[] headerKeys,
                                           final String[] headerValues,
                                           final byte[] body,
                                           final int timeout)
    {
        try {
            return body != null ?
                    doPost(url, headerKeys, headerValues, body, timeout) :
                    doGet(url, headerKeys, headerValues, timeout);
        } catch (Throwable t) {
            handleHttpError(body == null ? "GET" : "POST", t);
            return null;
        }
    }

    /**
     * Streams a GET response to the file at sharedFilePathUTF8 and keeps the same null-on-failure
     * contract as httpRequest.
     */
    private NativeHttpResponse httpGetToFile(final String url,
                                        final String[] headerKeys,
                                        final String[] headerValues,
                                        final String sharedFilePathUTF8,
                                        final long fileProgressSharedPtr)
    {
        try {
            return doGetToFile(url, headerKeys, headerValues, sharedFilePathUTF8, fileProgressSharedPtr);
        } catch (Throwable t) {
            handleHttpError("GET-to-file", t);
            return null;
        }
    }

    /**
     * Uploads length bytes of the file, starting at fileOffset, as a PUT body, and keeps the same
     * null-on-failure contract as httpRequest.
     */
    private NativeHttpResponse httpPutFile(final String url,
                                      final String[] headerKeys,
                                      final String[] headerValues,
                                      final String sharedFilePathUTF8,
                                      final long fileOffset,
                                      final long length,
                                      final long fileProgressSharedPtr)
    {
        try {
            return doPutFile(url, headerKeys, headerValues,
                             sharedFilePathUTF8, fileOffset, length, fileProgressSharedPtr);
        } catch (Throwable t) {
            handleHttpError("PUT-file", t);
            return null;
        }
    }

    /*
     * Utility methods
     */

    private void handleHttpError(String method, Throwable t) {
        // The detail text is the exception class name, followed by ": " and the message only when
        // the message is non-null; for a null message it is just the class name.
        try {
            HttpErrorInfo res = getNativeErrorInfo(method, t);
            mEnv.setErrorStatus(res.dbxError, res.logLevel,
                                t.getClass().getName() +
                                (t.getMessage() == null ? "" : ": " + t.getMessage()));
        } catch (Throwable t2) {
            // Don't let this escape.
            mLog.e(TAG, "Failed to set error code: ", t2);
        }
    }

    private static class HttpErrorInfo {
        public final DbxError dbxError;
        public final int logLevel;

        public HttpErrorInfo(DbxError dbxError, int logLevel) {
            this.dbxError = dbxError;
            this.logLevel = logLevel;
        }
    }

    /**
     * Maps a failure to an error kind and a log level. After shutdown, any Throwable gives
     * SHUTDOWN at info level. A non-IOException gives INTERNAL at error level. A FileReadException
     * wrapping a plain IOException gives SYSTEM at warning level. A bare SSLException gives SSL at
     * warning level.
     */
    private HttpErrorInfo getNativeErrorInfo(String method, Throwable t) {
        if (isShutDown()) {
            mLog.i(TAG, method + " failed after shutdown: " +  t.getClass().getName() + ": " + t.getMessage());
            return new HttpErrorInfo(DbxError.SHUTDOWN, NativeEnv.LOG_INFO);
        }

        // These errors may be expected e.g. due to a network failure
        mLog.w(TAG, method + " failed: " +  t.getClass().getName() + ": " + t.getMessage());

        // The following errors signify a bug.  Dump the stack trace so we
        // can fix it.
        if (t instanceof RuntimeException || t instanceof Error) {
            // Runtime exceptions and errors are also reported with a stack trace. They still fall
            // through to INTERNAL below because they are not IOExceptions.
            CoreAssert.uncaughtExceptionInCallback(t, mLog, TAG);
        }

        // Anything that isn't an IOException is treated as an internal error.
        if (!(t instanceof IOException)) {
            return new HttpErrorInfo(DbxError.INTERNAL, NativeEnv.LOG_ERROR);
        }

        // The following exceptions are normally expected as failure conditions.
        IOException ioe = (IOException) t;
        DbxError failTo = DbxError.NETWORK;

        // Up-convert some recognized subclasses.
        if (ioe instanceof CoreIOUtil.FileReadException ||
            ioe instanceof CoreIOUtil.FileWriteException) {
            failTo = DbxError.SYSTEM;
            // Unwrapping lets the checks below see the underlying cause. SYSTEM stays unless that
            // cause matches a more specific case.
            ioe = ((CoreIOUtil.WrappedException)ioe).getUnderlying();
        }
        int logLevel;
        if (ioe instanceof CoreIOUtil.ReadException ||
            ioe instanceof CoreIOUtil.WriteException) {
            // A stream read/write wrapper means the network side failed, so it resets the kind to
            // NETWORK and lowers the level to info.
            failTo = DbxError.NETWORK;
            ioe = ((CoreIOUtil.WrappedException)ioe).getUnderlying();
            logLevel = NativeEnv.LOG_INFO;
        }
        else {
            logLevel = NativeEnv.LOG_WARNING;
        }

        // Further subdivide some network problems.
        if (ioe instanceof SocketTimeoutException) {
            // Timeouts and refused connections override any earlier kind, even SYSTEM from a file
            // wrapper. For example, a ReadException around a SocketTimeoutException ends as
            // TIMEOUT at info level.
            failTo = DbxError.TIMEOUT;
            logLevel = NativeEnv.LOG_INFO;
        }
        else if (ioe instanceof ConnectException) {
            failTo = DbxError.CONNECTION;
            logLevel = NativeEnv.LOG_INFO;
        }
        else if (ioe instanceof SSLException) {
            // SSL failures keep warning level, unlike timeouts and connection failures.
            failTo = DbxError.SSL;
            logLevel = NativeEnv.LOG_WARNING;
        }

        return new HttpErrorInfo(failTo, logLevel);
    }

    private ArrayList<CoreHttpRequestor.Header> makeHeaders(String[] keys,
            String[] values)
    {
        // Capacity is keys.length + 1 to leave room for the User-Agent header. values must be at
        // least as long as keys, and an index error here would reach the entry point's catch and
        // be reported as INTERNAL.
        ArrayList<CoreHttpRequestor.Header> headers =
            new ArrayList<CoreHttpRequestor.Header>(keys.length + 1);
        // User-Agent always comes first, ahead of the caller's headers.
        headers.add(makeUserAgentHeader());
        for (int i = 0; i < keys.length; i++) {
            headers.add(new CoreHttpRequestor.Header(keys[i], values[i]));
        }
        return headers;
    }

    private NativeHttpResponse doPost(String url,
                                      String[] headerKeys,
                                      String[] headerValues,
                                      byte[] body,
                                      int timeout)
            throws IOException
    {
        mLog.d(TAG, "Sending HTTP POST");
        ArrayList<CoreHttpRequestor.Header> requestHeaders = makeHeaders(headerKeys, headerValues);
        // Content-Type is appended after the caller's headers.
        requestHeaders.add(new CoreHttpRequestor.Header(
                        "Content-Type",
                        "application/x-www-form-urlencoded; charset=utf-8"));
        CoreHttpRequestor.SingleRequest req =
                mRequestor.startSingleRequest();
        CoreHttpRequestor.Response httpResponse = null;
        byte[] bodyBytes = null;

        ByteArrayOutputStream outStream = null;
        CoreHttpRequestor.Uploader uploader = null;
        InputStream respStream = null;
        try {
            // The declared content length is body.length; httpRequest only calls this with a
            // non-null body.
            uploader = req.startPost(url, requestHeaders, body.length, timeout);
            outStream = new ByteArrayOutputStream();
            uploader.body.write(body);
            httpResponse = uploader.finish();
            respStream = httpResponse.body;
            // The whole response body is buffered in memory, without a progress listener.
            CoreIOUtil.copyStreamToStream(respStream, outStream, mBuffer, null);
            bodyBytes = outStream.toByteArray();
            mLog.d(TAG, "HTTP POST status " + httpResponse.statusCode);

            return new NativeHttpResponse(httpResponse.statusCode, bodyBytes);
        }
        finally {
            if (outStream != null) {
                uploader.close();
            }
            if (outStream != null) {
                outStream.close();
            }
            if (respStream != null) {
                respStream.close();
            }
            // finish runs last on every path, after the streams are closed, including when an
            // exception is propagating.
            req.finish();
        }
    }

    private NativeHttpResponse doGet(String url,
                                     String[] headerKeys,
                                     String[] headerValues,
                                     int timeout)
            throws IOException
    {
        mLog.d(TAG, "Sending HTTP GET");
        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerKeys, headerValues);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        CoreHttpRequestor.Response httpResponse = null;
        byte[] bodyBytes = null;
        InputStream respStream = null;
        try {
            // Unlike doGetToFile, this passes the caller's timeout through.
            httpResponse = req.doGet(url, headers, timeout);
            respStream = httpResponse.body;
            CoreIOUtil.copyStreamToStream(respStream, outStream, mBuffer, null);
            bodyBytes = outStream.toByteArray();
            mLog.d(TAG, "HTTP GET status " + httpResponse.statusCode);

            return new NativeHttpResponse(httpResponse.statusCode, bodyBytes);
        }
        finally {
            outStream.close();
            if (respStream != null) {
                respStream.close();
            }
            req.finish();
        }
    }

    private NativeHttpResponse doGetToFile(String url,
                                      String[] headerKeys,
                                      String[] headerValues,
                                      String sharedFilePathUTF8,
                                      final long fileProgressSharedPtr)
            throws IOException
    {
        mLog.d(TAG, "Sending HTTP GET");
        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerKeys, headerValues);
        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        CoreHttpRequestor.Response httpResponse = null;
        byte[] bodyBytes = null;
        ByteArrayOutputStream outStream = null;  // lazy allocated below
        InputStream respStream = null;
        try {
            // -1: no timeout
            httpResponse = req.doGet(url, headers, -1);

            respStream = httpResponse.body;
            // Only status 200 writes to the file, and bodyBytes then stays null. Any other status
            // buffers the body in memory so the caller can inspect the error payload.
            if (200 == httpResponse.statusCode) {
                // Success!  Dump the body to file
                CoreIOUtil.copyStreamToFile(
                        respStream, new File(sharedFilePathUTF8), mBuffer, new CoreIOUtil.ProgressListener() {
                    @Override public void onProgress(long bytesRead) {
                        // Forwards each reported byte count to the native progress object
                        // identified by fileProgressSharedPtr.
                        nativeUpdateFileProgress(fileProgressSharedPtr, bytesRead);
                    }
                });
            }
            else {
                // Something went wrong; dump the body into a byte[]
                outStream = new ByteArrayOutputStream();
                CoreIOUtil.copyStreamToStream(respStream, outStream, mBuffer, null);
                bodyBytes = outStream.toByteArray();
            }
            mLog.d(TAG, "HTTP GET status " + httpResponse.statusCode);

            return new NativeHttpResponse(httpResponse.statusCode, bodyBytes);
        }
        finally {
            if (outStream != null) {
                outStream.close();
            }
            if (respStream != null) {
                respStream.close();
            }
            req.finish();
        }
    }

    private NativeHttpResponse doPutFile(final String url,
                                    final String[] headerKeys,
                                    final String[] headerValues,
                                    final String sharedFilePathUTF8,
                                    final long fileOffset,
                                    final long length,
                                    final long fileProgressSharedPtr)
            throws IOException
    {
        mLog.d(TAG, "Sending HTTP PUT");
        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerKeys, headerValues);
        headers.add(new CoreHttpRequestor.Header(
                        "Content-Type",
                        "application/octet-stream"));
        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        CoreHttpRequestor.Response httpResponse = null;
        byte[] bodyBytes = null;
        ByteArrayOutputStream outStream;
        InputStream respStream;
        CoreHttpRequestor.Uploader uploader;
        try {
                // -1, -1: no content length, no timeout
                uploader = req.startPut(url, headers, -1, -1);
                try {
                    // Copies length bytes beginning at fileOffset into the upload stream,
                    // reporting progress the same way as doGetToFile.
                    CoreIOUtil.copyFileToStream(
                            new File(sharedFilePathUTF8),
                            uploader.body,
                            mBuffer,
                            fileOffset,
                            length,
                            new CoreIOUtil.ProgressListener() {
                        @Override public void onProgress(long bytesRead) {
                            nativeUpdateFileProgress(fileProgressSharedPtr, bytesRead);
                        }
                    });

                    httpResponse = uploader.finish();
                    respStream = httpResponse.body;
                }
                finally {
                    // The uploader is closed whether or not the copy or finish succeeded, and
                    // before the response body is read.
                    uploader.close();
                }
                // The response body is read only after the upload finishes. The inner finally
                // closes the streams, and the outer finally ends the request last.
                outStream = new ByteArrayOutputStream();
                try {
                    CoreIOUtil.copyStreamToStream(respStream, outStream, mBuffer, null);
                    bodyBytes = outStream.toByteArray();
                    mLog.d(TAG, "HTTP PUT status " + httpResponse.statusCode);
                }
                finally {
                    outStream.close();
                    if (respStream != null) {
                        respStream.close();
                    }
                }
        } finally {
            req.finish();
        }

        // The response is built after req.finish; the body bytes were already copied out by then.
        return new NativeHttpResponse(httpResponse.statusCode, bodyBytes);
    }

    private CoreHttpRequestor.Header makeUserAgentHeader() {
        // The user agent is read from the env config on every request.
        return new CoreHttpRequestor.Header("User-Agent", mEnv.getConfig().userAgent);
    }

    /**
     * Synchronized so the flag written during shutdown is visible to threads handling failed
     * requests.
     */
    private synchronized void setShutDown(boolean shutDown) {
        mIsShutDown = shutDown;
    }

    private synchronized boolean isShutDown() {
        return mIsShutDown;
    }

    /*
     * Native methods -- must be implemented in JNI code
     */

    /**
     * Initialize statics used by JNI.  No arguments provided.
     */
    private static native void nativeClassInit();

    /**
     * Update the native progress object corresponding to
     * the given pointer.
     */
    static native void nativeUpdateFileProgress(long nativeHttpProgressPtr,
                                                long bytesDownloaded);
}
