/*
 * Holds the regex that a QR code URL must match to belong to this SDK, with Consts.SCAN_REG as the
 * default.
 */
package com.netease.mpay.oversea.scan.tasks.responses;

import com.netease.mpay.oversea.scan.Consts;
import com.netease.mpay.oversea.scan.tasks.ApiConsts;

import org.json.JSONObject;

/**
 * 扫码配置: 本 SDK 的二维码地址须匹配的正则
 */
public class QrConfigResponse {
    public String regex = Consts.SCAN_REG;

    public QrConfigResponse() {
    }

    public QrConfigResponse(JSONObject config) {
        if (config != null) {
            // optString falls back to Consts.SCAN_REG only when the key is absent.
            regex = config.optString(ApiConsts.ApiResults.SCAN_DOMAIN_REGEX, Consts.SCAN_REG);
        }
    }
}
