/*
 * POSTs the confirmation for a scanned code to the confirm_url returned by the scan.
 */
package com.netease.mpay.oversea.scan.tasks.requests;

import com.netease.mpay.oversea.scan.server.modules.request.Request;
import com.netease.mpay.oversea.scan.server.modules.response.StringResponse;
import com.netease.mpay.oversea.scan.tasks.ApiConsts;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 确认登录或支付, 发往扫码时返回的 confirm_url
 */
public class QrScanConfirmRequest extends Request<StringResponse> {
    private String uuid;
    private String confirmData;
    private boolean isRemember;

    /**
     * url is the server-provided confirm URL rather than a fixed path.
     */
    public QrScanConfirmRequest(String uuid, String url, String confirmData, boolean isRemember) {
        super(POST, url);
        this.uuid = uuid;
        this.confirmData = confirmData;
        this.isRemember = isRemember;
    }

    @Override
    public HashMap<String, String> getArgs() {
        HashMap<String, String> args = new HashMap<>();
        args.put(ApiConsts.ApiArgs.UUID, uuid);
        args.put(ApiConsts.ApiArgs.CONFIRM_DATA, confirmData);
        // The flag is sent as "1" or "0"; a null uuid or confirmData is left out by ServerApi's
        // encoding.
        args.put(ApiConsts.ApiArgs.IS_REMEMBER, isRemember ? "1" : "0");
        return args;
    }

    @Override
    public StringResponse parseContent(JSONObject content) {
        // The reply is kept as JSON text, because callers only need to know that the call returned
        // 200.
        return new StringResponse(content.toString());
    }
}
