package com.dropbox.sync.android;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Result of one HTTP request: status code, header map and an unread body stream.
 */
public final class CoreHttpRequestor$Response {
    public final InputStream body;
    public final Map<String, List<String>> headers;
    public final int statusCode;

    public CoreHttpRequestor$Response(int code, InputStream body, Map<String, List<String>> headers) {
        this.statusCode = code;
        this.body = body;
        this.headers = headers;
    }
}
