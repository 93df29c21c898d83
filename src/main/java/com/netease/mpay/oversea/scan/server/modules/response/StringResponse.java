/*
 * Response for calls where only success matters; it keeps the JSON text it received.
 */
package com.netease.mpay.oversea.scan.server.modules.response;

/**
 * 只需知道成功与否的接口, 保留返回的原文
 */
public class StringResponse {
    public String content;

    public StringResponse(String content) {
        this.content = content;
    }
}
