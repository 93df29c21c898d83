/*
 * Static entry points for callers. The shorter httpGet and httpPost overloads fill in a null
 * header and a timeout of 0, which means no timeout. The full overloads parse the header string as
 * a JSON object and pass everything to NetProxyManager.request. response forwards the SDK's reply
 * text to NetProxyManager.response, which matches it to a pending callback.
 */
package com.netease.unisdk.netproxy;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UniNetProxy {

    public static void httpGet(String url, NetProxyCallback callback) {
        httpGet(url, null, callback);
    }

    public static void httpGet(String url, String header, NetProxyCallback callback) {
        httpGet(url, header, 0, callback);
    }

    public static void httpGet(String url, String header, int timeOut, NetProxyCallback callback) {
        // An empty url or a null callback returns at once and no callback is ever run.
        if (TextUtils.isEmpty(url) || callback == null) {
            return;
        }
        JSONObject jHeader = null;
        if (!TextUtils.isEmpty(header)) {
            try {
                // The header must be JSON object text such as {"Accept":"text/plain"}; if it does
                // not parse, the request carries only x-rpc-id.
                jHeader = new JSONObject(header);
            } catch (JSONException e) {
                // malformed header JSON is ignored
            }
        }
        NetProxyManager.getInstance().request(url, "GET", jHeader, null, timeOut, callback);
    }

    public static void httpPost(String url, String body, NetProxyCallback callback) {
        httpPost(url, null, body, callback);
    }

    public static void httpPost(String url, String header, String body, NetProxyCallback callback) {
        httpPost(url, header, body, 0, callback);
    }

    public static void httpPost(String url, String header, String body, int timeOut, NetProxyCallback callback) {
        if (TextUtils.isEmpty(url) || callback == null) {
            return;
        }
        JSONObject jHeader = null;
        if (!TextUtils.isEmpty(header)) {
            try {
                jHeader = new JSONObject(header);
            } catch (JSONException e) {
                // malformed header JSON is ignored
            }
        }
        // An empty or null body sends no post_body field, so the request goes out with no body.
        NetProxyManager.getInstance().request(url, "POST", jHeader, body, timeOut, callback);
    }

    public static void response(String response) {
        NetProxyManager.getInstance().response(response);
    }

}
