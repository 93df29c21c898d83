/*
 * Carries a failed request's code together with its ApiError; the nested subclass marks transport
 * and parse failures.
 */
package com.netease.mpay.oversea.scan.server.modules;

/**
 * 请求失败: errorCode 是服务器返回的 code, 网络错误时是 FetchUrl 的错误码
 */
public class ApiCallException extends Exception {
    public int errorCode;
    private ApiError mError;

    public ApiCallException(int errorCode, ApiError error) {
        // The message is taken from error.reason, so error must not be null.
        super(error.reason);
        this.errorCode = errorCode;
        mError = error;
    }

    public ApiError getError() {
        return mError;
    }

    /**
     * ServerApi throws this subtype for transport, encoding and unreadable-response failures, and
     * plain ApiCallException for errors the server reports.
     */
    public static class ApiNetworkException extends ApiCallException {
        public ApiNetworkException(int errorCode, ApiError error) {
            super(errorCode, error);
        }
    }
}
