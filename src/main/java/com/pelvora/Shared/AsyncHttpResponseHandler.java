/*
 * Callback for a finished request; req tells which request ended when one handler serves several.
 */
package com.pelvora.Shared;

/**
 * Told when an AsyncHttpRequest has read its URL: response is the body, or null when it failed.
 */
public interface AsyncHttpResponseHandler {
    void onAsyncRequestCompleted(AsyncHttpRequest req, String response);
}
