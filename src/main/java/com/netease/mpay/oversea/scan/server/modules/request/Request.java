/*
 * Describes one API call: its HTTP method, its URL, its own arguments, and how to turn a 200 JSON
 * response into Data.
 */
package com.netease.mpay.oversea.scan.server.modules.request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个接口: 方法, 地址, 参数, 以及如何解析返回
 */
public abstract class Request<Data> {
    /**
     * ServerApi compares method with GET; every other value is sent as a POST with a body.
     */
    public static final int GET = 0;
    public static final int POST = 1;

    public final int method;
    public final String url;

    protected Request(int method, String url) {
        this.method = method;
        this.url = url;
    }

    public abstract HashMap<String, String> getArgs();

    public abstract Data parseContent(JSONObject content) throws JSONException;
}
