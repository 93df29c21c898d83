package com.netease.ntunisdk.util;

/** The respCode / respMsg that SdkGoogleplay answers the game's extendFunc calls with. */
public enum GoogleplayCode {
    SUCCESS(0, "success"),
    NO_EXIST_METHOD(1, "method not exist"),
    JSON_ERROR(2, "json error"),
    UNKNOWN_ERROR(3, "unknown error");

    private final int code;
    private final String msg;

    GoogleplayCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
