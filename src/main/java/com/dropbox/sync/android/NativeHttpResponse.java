/*
 * Both fields are final and set only by the constructor, so neither can be reassigned after the
 * response is built.
 */
package com.dropbox.sync.android;

/**
 * Status code and body of one HTTP response, handed back to native code. The body is null when
 * it went to a file.
 */
class NativeHttpResponse {
    final int statusCode;
    final byte[] body;

    NativeHttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
