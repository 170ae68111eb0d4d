package com.dropbox.sync.android;

/**
 * Source of single HTTP requests; shutDown ends the requestor itself.
 */
abstract class CoreHttpRequestor {
    CoreHttpRequestor() {
    }

    public abstract CoreHttpRequestor$SingleRequest startSingleRequest();

    public abstract void shutDown();
}
