package com.dropbox.sync.android;

import java.io.IOException;
import java.util.Map.Entry;

/**
 * One request tied to the requestor that started it; finish ends this request.
 */
public abstract class CoreHttpRequestor$SingleRequest {
    final CoreHttpRequestor requestor;

    public CoreHttpRequestor$SingleRequest(CoreHttpRequestor request) {
        this.requestor = request;
    }

    /**
     * Headers are name/value entries rather than a map, so a name may appear more than once.
     */
    public abstract CoreHttpRequestor$Response doGet(String url, Iterable<Entry<String, String>> headers, int timeout) throws IOException;

    public abstract void finish();

    public abstract CoreHttpRequestor$Uploader startPost(String url, Iterable<Entry<String, String>> headers, int length, int timeout) throws IOException;

    public abstract CoreHttpRequestor$Uploader startPut(String url, Iterable<Entry<String, String>> headers, int length, int timeout) throws IOException;
}
