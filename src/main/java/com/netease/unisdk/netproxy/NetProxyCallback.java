/*
 * Receives a proxied request's result code, headers JSON text and body.
 */
package com.netease.unisdk.netproxy;

public interface NetProxyCallback {
    public void onResult(int code, String headers, String body);
}
