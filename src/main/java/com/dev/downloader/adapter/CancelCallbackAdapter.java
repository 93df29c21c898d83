/*
 * Sends one-off state events straight to a callback, without a GroupTask. The result carries the
 * state's fn as both filename and filepath, plus its code and error, and optionally a downloadid.
 * A null callback drops the event. A JSON failure is logged, and the partial result is still sent.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.LogUtil;

import org.json.JSONObject;

/**
 * Answers of the queue and cancel commands, outside of a running job.
 */
public class CancelCallbackAdapter {

    public static void callbackState(DownloadJobCallback callback, ErrorState state) {
        callbackState(new JSONObject(), callback, state);
    }

    public static void callbackStateWithId(String downloadid, DownloadJobCallback callback, ErrorState state) {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("downloadid", downloadid);
        } catch (Exception ignored) {
        }
        callbackState(result, callback, state);
    }

    public static void callbackState(JSONObject result, DownloadJobCallback callback, ErrorState state) {
        if (null == callback) {
            return;
        }
        try {
            CallbackAdapter.putState(result, state.fn, state);
        } catch (Exception e) {
            LogUtil.e("CancelCallbackAdapter", "" + e);
        }
        callback.onFinish(result);
    }
}
