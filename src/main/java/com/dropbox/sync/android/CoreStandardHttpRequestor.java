package com.dropbox.sync.android;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Set;

/**
 * CoreHttpRequestor over HttpURLConnection. Timeouts are in milliseconds; a negative one means
 * none. shutDown drops every open connection and refuses new requests.
 */
class CoreStandardHttpRequestor extends CoreHttpRequestor {
    private final Set<HttpURLConnection> mOpen = new HashSet<HttpURLConnection>();
    private boolean mIsShutDown = false;

    @Override
    public CoreHttpRequestor.SingleRequest startSingleRequest() {
        return new Request();
    }

    @Override
    public synchronized void shutDown() {
        mIsShutDown = true;
        for (HttpURLConnection conn : mOpen) {
            conn.disconnect();
        }
        mOpen.clear();
    }

    private synchronized HttpURLConnection open(String url,
            Iterable<? extends Entry<String, String>> headers, int timeout) throws IOException {
        if (mIsShutDown) {
            throw new IOException("HTTP requestor is shut down.");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (timeout >= 0) {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
        }
        for (Entry<String, String> header : headers) {
            conn.addRequestProperty(header.getKey(), header.getValue());
        }
        mOpen.add(conn);
        return conn;
    }

    private synchronized void close(HttpURLConnection conn) {
        mOpen.remove(conn);
        conn.disconnect();
    }

    private static CoreHttpRequestor.Response response(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (body == null) {
            body = new ByteArrayInputStream(new byte[0]);
        }
        return new CoreHttpRequestor.Response(code, body, conn.getHeaderFields());
    }

    private class Request extends CoreHttpRequestor.SingleRequest {
        private HttpURLConnection mConn;

        Request() {
            super(CoreStandardHttpRequestor.this);
        }

        @Override
        public CoreHttpRequestor.Response doGet(String url,
                Iterable<? extends Entry<String, String>> headers, int timeout) throws IOException {
            mConn = open(url, headers, timeout);
            return response(mConn);
        }

        @Override
        public CoreHttpRequestor.Uploader startPost(String url,
                Iterable<? extends Entry<String, String>> headers, int length, int timeout) throws IOException {
            return startUpload("POST", url, headers, length, timeout);
        }

        @Override
        public CoreHttpRequestor.Uploader startPut(String url,
                Iterable<? extends Entry<String, String>> headers, int length, int timeout) throws IOException {
            return startUpload("PUT", url, headers, length, timeout);
        }

        /**
         * A negative length sends the body in chunks.
         */
        private CoreHttpRequestor.Uploader startUpload(String method, String url,
                Iterable<? extends Entry<String, String>> headers, int length, int timeout) throws IOException {
            final HttpURLConnection conn = open(url, headers, timeout);
            mConn = conn;
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            if (length >= 0) {
                conn.setFixedLengthStreamingMode(length);
            } else {
                conn.setChunkedStreamingMode(0);
            }
            return new CoreHttpRequestor.Uploader(conn.getOutputStream()) {
                @Override
                public void close() {
                    try {
                        body.close();
                    } catch (IOException e) {
                        // Already closed by finish, or the connection is gone.
                    }
                }

                @Override
                public CoreHttpRequestor.Response finish() throws IOException {
                    body.close();
                    return response(conn);
                }
            };
        }

        @Override
        public void finish() {
            if (mConn != null) {
                close(mConn);
            }
        }
    }
}
