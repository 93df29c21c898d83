/*
 * Sends one HTTP request with fixed timeouts through a FetchUrlImpHurlStack and returns the
 * status, the body and the headers. Failures are reported as FetchUrlException codes from the
 * table above.
 */
package com.netease.mpay.oversea.scan.server.net;

import java.util.HashMap;

/**
 * 发出 HTTP 请求 (FetchUrlImpHurlStack 负责传输)
 * 错误码: 1 编码, 2 状态, 3 IO, 4 协议, 5 返回无法解析 (ServerApi), 6 证书无法验证, 7 SSL 其他, 8 证书日期, 9 其他
 */
public class FetchUrl {
    /**
     * Timeouts are in milliseconds: 10 s to connect and 15 s to read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    public static class FetchUrlResponse {
        public int code;
        public byte[] content;
        public HashMap<String, String> headers;
    }

    public static class FetchUrlException extends Exception {
        public int code;

        public FetchUrlException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static FetchUrlResponse fetch(int method, String url, byte[] content) throws FetchUrlException {
        HashMap<String, String> header = new HashMap<>();
        // The form Content-Type is set only when there is a body, which is only for POST in
        // ServerApi.
        if (content != null) {
            header.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        }
        // A new stack is created for each request.
        return new FetchUrlImpHurlStack().fetchUrlRaw(method, url, header, content, CONNECT_TIMEOUT, READ_TIMEOUT);
    }
}
