/*
 * Bundles a status code, header map and input stream with host, URL and IP strings.
 */
package com.netease.mpay.httpdns;

import java.io.InputStream;
import java.util.HashMap;

public class HttpPayload {
    public HashMap<String, String> headers;
    public int statusCode;
    public InputStream stream;
    public String host;
    public String url;
    public String ip;

}
