/*
 * Pairs a download id with the callback that travels with a cancel request for that download; both
 * fields are final and set once.
 */
package com.dev.downloader.model;

import com.dev.downloader.callback.DownloadJobCallback;

/**
 * A cancel request for one downloadid.
 */
public class CancelTarget {
    public final String downloadid;
    public final DownloadJobCallback callback;

    public CancelTarget(String downloadid, DownloadJobCallback callback) {
        this.downloadid = downloadid;
        this.callback = callback;
    }
}
