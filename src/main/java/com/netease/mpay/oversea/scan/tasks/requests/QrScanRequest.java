/*
 * POSTs to the address found in the QR code to look the code up.
 */
package com.netease.mpay.oversea.scan.tasks.requests;

import com.netease.mpay.oversea.scan.server.modules.request.Request;
import com.netease.mpay.oversea.scan.tasks.responses.QrScanResponse;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向二维码里的地址查询二维码信息
 */
public class QrScanRequest extends Request<QrScanResponse> {

    public QrScanRequest(String url) {
        // No arguments of its own, so only the common ones go in the body.
        super(POST, url);
    }

    @Override
    public HashMap<String, String> getArgs() {
        return new HashMap<>();
    }

    @Override
    public QrScanResponse parseContent(JSONObject content) throws JSONException {
        // QrScanResponse throws JSONException when qrcode is missing, which ServerApi turns into
        // error code 5.
        return new QrScanResponse(content);
    }
}
