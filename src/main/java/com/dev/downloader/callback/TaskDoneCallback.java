/*
 * Argument-free completion hook with one onDone method and no result.
 */
package com.dev.downloader.callback;

public interface TaskDoneCallback {
    void onDone();
}
