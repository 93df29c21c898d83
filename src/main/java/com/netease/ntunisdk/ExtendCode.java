/*
 * Result codes for extendFunc answers; formatResult writes one into a reply object as respCode and
 * respMsg.
 */
package com.netease.ntunisdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * extendFunc 回调的结果码：respCode / respMsg
 */
public enum ExtendCode {
    SUCCESS(0, "success"),
    NO_EXIST_METHOD(10001, "methodId not exist");

    private final int code;
    private final String msg;

    ExtendCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static void formatResult(JSONObject data, ExtendCode extendCode) {
        try {
            data.put("respCode", extendCode.code);
            data.put("respMsg", extendCode.msg);
        } catch (JSONException e) {
            // A put failure is only printed and the caller is not told, so data can be left with
            // respCode but no respMsg.
            e.printStackTrace();
        }
    }
}
