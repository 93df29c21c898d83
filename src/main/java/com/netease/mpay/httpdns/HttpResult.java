/*
 * Plain holder for a response code, header map and body bytes.
 */
package com.netease.mpay.httpdns;

import java.util.HashMap;

public final class HttpResult {
    public int responseCode;
    public HashMap<String, String> headers;
    public byte[] body;
}
