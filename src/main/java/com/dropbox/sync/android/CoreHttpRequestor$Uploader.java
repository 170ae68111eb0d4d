package com.dropbox.sync.android;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The request body is written to body, then finish returns the response.
 */
public abstract class CoreHttpRequestor$Uploader {
    public final OutputStream body;

    protected CoreHttpRequestor$Uploader(OutputStream body) {
        this.body = body;
    }

    public abstract void close();

    public abstract CoreHttpRequestor$Response finish() throws IOException;
}
