/*
 * Nine events. CallbackAdapter has a method with the same signature for each; there, a null task
 * in onError means a job-level error.
 */
package com.dev.downloader.callback;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

/**
 * State events of the tasks of a job.
 */
public interface StateCallback {
    void onProgress();

    void onFinish(ItemTask task);

    void onError(ItemTask task, ErrorState errorState);

    void onJobStart();

    void onLocalCheck();

    void onRequestStart();

    void onNetworkLost();

    void onDownloadRetry(short retry);

    void onSpaceNotEnough();
}
