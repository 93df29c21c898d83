/*
 * Sends HTTP requests through the SdkMgr instance's extendFuncCall and routes each asynchronous
 * reply back to its caller's callback. request checks that the SDK is present, turns the URL into
 * a JSON description and tags the headers with a fresh x-rpc-id. It then stores the callback, and
 * an optional RequestTimer, under that id. response later reads the id from the reply headers,
 * stops the timer and delivers result 0. The two maps, both keyed by the same id, are the shared
 * state, and removeCallback clears both when a timeout fires.
 */
package com.netease.unisdk.netproxy;

import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetProxyManager {

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile NetProxyManager instance = null;
    /**
     * Pending callbacks by rpc id; an entry stays until response delivers it or removeCallback
     * drops it.
     */
    private Map<String, NetProxyCallback> callbackMap = new HashMap<>();
    /**
     * Holds timers only for requests sent with a positive timeout.
     */
    private Map<String, RequestTimer> timeOutMap = new HashMap<>();

    private NetProxyManager() {
    }

    public static NetProxyManager getInstance() {
        if (instance == null) {
            synchronized (NetProxyManager.class) {
                if (instance == null) {
                    instance = new NetProxyManager();
                }
            }
        }
        return instance;
    }

    public void request(String url, String method, JSONObject headers, String postBody, int timeOut, NetProxyCallback callback) {
        // Code 1 means the SDK classes or the SdkMgr instance are missing, and nothing is sent.
        if (!checkUniEnv()) {
            callback.onResult(1, null, null);
            return;
        }

        L.setDebug(UniSdkUtils.isDebug);
        JSONObject requestData = parseUrl(url);
        // parseUrl returns null when java.net.URL rejects the string, for example one with no
        // protocol, which gives code 2.
        if (requestData == null) {
            callback.onResult(2, null, null);
            return;
        }
        try {
            requestData.put("method", method);
            RpcId rpcId = new RpcId();
            if (headers == null) {
                headers = new JSONObject();
            }
            // The id goes out in the request headers and response reads it back from the reply
            // headers to find the callback. The caller's own headers object is modified.
            headers.put("x-rpc-id",rpcId.getId());
            requestData.put("headers", headers);
            if (!TextUtils.isEmpty(postBody)) {
                // The body is sent as Base64 of its UTF-8 bytes; Base64.DEFAULT wraps the output
                // with line breaks.
                requestData.put("post_body", Base64.encodeToString(postBody.getBytes("UTF-8"), Base64.DEFAULT));
            }

            JSONObject data = new JSONObject();
            data.put("requestData", requestData);
            data.put("methodId", "UniNetProxyRequest");
            ((SdkBase) SdkMgr.getInst()).extendFuncCall(data.toString());
            callbackMap.put(rpcId.getId(), callback);
            // A timeout of 0 or less creates no timer, so the callback waits only for a reply.
            if (timeOut > 0) {
                RequestTimer timer = new RequestTimer(rpcId.getId(), timeOut, callback);
                timeOutMap.put(rpcId.getId(), timer);
                timer.start();
            }
        } catch (Exception e) {
            // Any failure while building the JSON, encoding the body or sending gives code 4.
            callback.onResult(4, null, null);
        }

    }

    private JSONObject parseUrl(String url) {
        try {
            JSONObject urlJson = new JSONObject();
            URL uri = new URL(url);
            String path = uri.getPath();
            L.d("path = " + path);
            urlJson.put("uri", path);

            int port = uri.getPort();
            L.d("port = " + port);
            String host = uri.getHost();
            if (port > 0) {
                host = host + ":" + port;
            }
            L.d("host = " + host);
            urlJson.put("host", host);

            String protocol = uri.getProtocol();
            L.d("protocol = " + protocol);
            urlJson.put("protocol", protocol);

            String query = uri.getQuery();
            L.d("query = " + query);
            if (!TextUtils.isEmpty(query)) {
                JSONObject jsonQuery = getQueryJson(query);
                if (jsonQuery != null) {
                    L.d("jsonQuery = " + jsonQuery.toString());
                    urlJson.put("querystring", jsonQuery);
                }
            }
            return urlJson;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Only parts with an = are kept, and a repeated key keeps its last value. If no part
     * qualifies, for example "flag&&x", this returns null and no querystring is sent.
     */
    private JSONObject getQueryJson(String query) {
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        JSONObject jobj = new JSONObject();
        if (query.contains("&")) {
            String[] querys = query.split("&");
            for (String q : querys) {
                addItem(jobj, q);
            }
        } else {
            addItem(jobj, query);
        }
        if (jobj.length() == 0) {
            return null;
        }
        return jobj;
    }

    private void addItem(JSONObject jobj, String query) {
        try {
            // Limit 2 splits only at the first =, so "a=b=c" becomes key a with value b=c.
            String[] items = query.split("=", 2);
            if (items != null && items.length == 2) {
                jobj.put(items[0], items[1]);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Both class lookups must succeed and SdkMgr must already hold an instance.
     */
    private boolean checkUniEnv() {
        try {
            Class.forName("com.netease.ntunisdk.SdkNetProxy");
            Class.forName("com.netease.ntunisdk.base.SdkMgr");
            return SdkMgr.getInst() != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Expects a JSON object whose headers carry x-rpc-id and whose response_body is Base64; the
     * decoded bytes are read with the platform default charset. A reply whose id has no entry,
     * such as one arriving after its timeout, reaches no callback. A reply that fails to parse is
     * only printed, so that caller hears back only through a timeout, if one was set.
     */
    public void response(String response) {
        L.d("response : " + response);
        try {
            JSONObject respObj = new JSONObject(response);
            JSONObject headers = respObj.optJSONObject("headers");
            String rpcid = headers.optString("x-rpc-id");
            String respBodyBase64 = respObj.optString("response_body");
            String respBody = new String(Base64.decode(respBodyBase64.getBytes("UTF-8"), Base64.DEFAULT));
            L.d("respBody : " + respBody);
            RequestTimer timer = timeOutMap.get(rpcid);
            if (timer != null) {
                // The timer is stopped before the callback runs, so a reply that comes in time is
                // not also reported as code 3.
                timer.stop();
                timeOutMap.remove(rpcid);
            }
            NetProxyCallback callback = callbackMap.get(rpcid);
            if (callback != null) {
                callback.onResult(0, headers.toString(), respBody);
                callbackMap.remove(rpcid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by RequestTimer after a timeout, so a later reply for this id finds no callback.
     */
    public void removeCallback(String rpcid) {
        callbackMap.remove(rpcid);
        timeOutMap.remove(rpcid);
    }
}
