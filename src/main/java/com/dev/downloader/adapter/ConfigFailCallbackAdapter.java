package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;

/**
 * Answer of [downloadinit] when the project's config could not be fetched.
 */
public class ConfigFailCallbackAdapter {
    public static void callbackState(DownloadJobCallback callback, ErrorState state) {
        CancelCallbackAdapter.callbackState(callback, state);
    }
}
