/*
 * Holds an error code and a reason, which may be null or empty.
 */
package com.netease.mpay.oversea.scan.server.modules;

public class ApiError {
    public int code;
    public String reason;

    public ApiError(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
