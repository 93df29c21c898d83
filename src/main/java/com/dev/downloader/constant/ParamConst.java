/*
 * Default timeouts, both in milliseconds: five seconds for DNS and thirty seconds for HTTP.
 */
package com.dev.downloader.constant;

public class ParamConst {
    // 连接域名超时的毫秒数
    public static final int DEFAULT_DNS_TIMEOUT_MILLIS = 5000;

    // HTTP请求超时的毫秒数
    public static final int DEFAULT_HTTP_TIMEOUT_MILLIS = 30000;
}
