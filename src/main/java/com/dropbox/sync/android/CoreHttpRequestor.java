/*
 * Defines the HTTP transport that other code programs against: a requestor hands out one
 * SingleRequest per exchange and is shut down as a whole. A SingleRequest either performs a GET
 * through doGet, which returns a Response, or opens a POST or PUT through startPost or startPut,
 * which return an Uploader. The Uploader's body stream takes the request body, and its finish call
 * yields the Response. Headers are passed as name and value entries, and Header supplies them.
 */
package com.dropbox.sync.android;

import java.io.InputStream;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.io.IOException;
import java.util.Map.Entry;
import java.io.OutputStream;

abstract class CoreHttpRequestor {
    CoreHttpRequestor() {
    }

    public abstract CoreHttpRequestor.SingleRequest startSingleRequest();

    public abstract void shutDown();

    /**
     * One request header, a name and its value.
     */
    public static final class Header extends AbstractMap.SimpleImmutableEntry<String, String> {
        public Header(String name, String value) {
            super(name, value);
        }
    }

/**
 * Holds the status code, the response body stream and the headers, with each header name mapped to
 * a list of its values.
 */
public static final class Response {
    public final InputStream body;
    public final Map<String, List<String>> headers;
    public final int statusCode;

    public Response(int code, InputStream body, Map<String, List<String>> headers) {
        this.statusCode = code;
        this.body = body;
        this.headers = headers;
    }
}

public static abstract class SingleRequest {
    final CoreHttpRequestor requestor;

    public SingleRequest(CoreHttpRequestor requestor) {
        this.requestor = requestor;
    }

    public abstract CoreHttpRequestor.Response doGet(String url, Iterable<? extends Entry<String, String>> headers, int timeout) throws IOException;

    public abstract void finish();

    public abstract CoreHttpRequestor.Uploader startPost(String url, Iterable<? extends Entry<String, String>> headers, int length, int timeout) throws IOException;

    public abstract CoreHttpRequestor.Uploader startPut(String url, Iterable<? extends Entry<String, String>> headers, int length, int timeout) throws IOException;
}

public static abstract class Uploader {
    public final OutputStream body;

    protected Uploader(OutputStream body) {
        this.body = body;
    }

    public abstract void close();

    public abstract CoreHttpRequestor.Response finish() throws IOException;
}
}
