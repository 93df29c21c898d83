/*
 * Callbacks for a download's lifecycle: start, progress updates, then success or failure.
 */
package com.netease.environment.listener;

public interface OnDownloadListener {

    void onStart();

    void onProgress(int current);

    void onFinish(boolean success);

}
