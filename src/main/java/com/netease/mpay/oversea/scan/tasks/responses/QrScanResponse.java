/*
 * Parses the scan lookup response. The qrcode object is required; every other field falls back to
 * a default when missing. WebTokenPersistMode turns webTokenPersist into two decisions: whether to
 * show the remember-me option and whether to check it.
 */
package com.netease.mpay.oversea.scan.tasks.responses;

import com.netease.mpay.oversea.scan.tasks.ApiConsts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码查询的结果: qrcode {uuid, status, data}, confirm_url, app_data {name, web_token_persist}
 */
public class QrScanResponse {
    public String uuid;
    public int status; // 1: 已扫描, 等待确认
    public String data;
    public String confirmUrl;
    public String gameName;
    public int webTokenPersist;

    public QrScanResponse(JSONObject content) throws JSONException {
        // getJSONObject throws when qrcode is missing; the opt calls after it give "" or 0 for
        // missing fields.
        JSONObject qrCode = content.getJSONObject(ApiConsts.ApiResults.QR_CODE);
        uuid = qrCode.optString(ApiConsts.ApiResults.UUID);
        status = qrCode.optInt(ApiConsts.ApiResults.STATUS);
        data = qrCode.optString(ApiConsts.ApiResults.DATA);
        confirmUrl = content.optString(ApiConsts.ApiResults.CONFIRM_URL);
        JSONObject appData = content.optJSONObject(ApiConsts.ApiResults.APP_DATA);
        // Without app_data, gameName stays null and webTokenPersist stays 0, which is HIDE.
        if (appData != null) {
            gameName = appData.optString(ApiConsts.ApiResults.NAME);
            webTokenPersist = appData.optInt(ApiConsts.ApiResults.WEB_TOKEN_PERSIST);
        }
    }

    /**
     * web_token_persist: 0 不显示"记住我", 1 显示未勾选, 2 显示并勾选
     */
    public static class WebTokenPersistMode {
        public static final int HIDE = 0;
        public static final int SHOW = 1;
        public static final int SHOW_AGREED = 2;

        /**
         * For example, 1 and 2 both show the option, while 0 or any other value such as 3 hides
         * it.
         */
        public static boolean shouldShow(int mode) {
            return mode == SHOW || mode == SHOW_AGREED;
        }

        /**
         * Only 2 starts with the option checked.
         */
        public static boolean shouldAgree(int mode) {
            return mode == SHOW_AGREED;
        }
    }
}
