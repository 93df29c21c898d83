package com.dev.downloader.callback;

import org.json.JSONObject;

/**
 * The engine's listener of a download job: hears every event as JSON.
 */
public interface DownloadJobCallback {
    void onFinish(JSONObject result);
}
