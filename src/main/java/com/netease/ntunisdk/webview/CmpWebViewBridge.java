/*
 * Hands messages from page JavaScript to a native Callback. postMessage is called off the main
 * thread, so it reposts the work to the main looper, parses the JSON there and calls whichever
 * callback is set at that moment. Setting the callback to null drops messages.
 */
package com.netease.ntunisdk.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * The consent page's JavaScript interface: the page calls
 * {@code UniCmpBridge.postMessage(jsMethod, json)} and the message reaches {@link Callback} on the UI thread.
 */
public class CmpWebViewBridge {
    public static final String NAME = "UniCmpBridge";

    public interface Callback {
        void callback(JSONObject json, String jsMethod);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @JavascriptInterface
    public void postMessage(final String jsMethod, final String json) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it was posted, so a callback cleared in
                // between drops the message.
                if (mCallback == null) {
                    return;
                }
                JSONObject data;
                try {
                    // Null, empty or unparsable JSON all become an empty object, so the callback
                    // always gets a non-null JSONObject.
                    data = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
                } catch (Exception e) {
                    data = new JSONObject();
                }
                mCallback.callback(data, jsMethod);
            }
        });
    }
}
