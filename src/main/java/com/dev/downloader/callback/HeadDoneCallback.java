/*
 * Argument-free completion hook; implementers put their follow-up work in onDone.
 */
package com.dev.downloader.callback;

public interface HeadDoneCallback {
    void onDone();
}
