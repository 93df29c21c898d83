/*
 * GET request for the scan configuration.
 */
package com.netease.mpay.oversea.scan.tasks.requests;

import com.netease.mpay.oversea.scan.Consts;
import com.netease.mpay.oversea.scan.server.modules.request.Request;
import com.netease.mpay.oversea.scan.tasks.ApiConsts;
import com.netease.mpay.oversea.scan.tasks.responses.QrConfigResponse;

import java.util.HashMap;

import org.json.JSONObject;

public class QrConfigRequest extends Request<QrConfigResponse> {

    public QrConfigRequest() {
        // Only the common arguments from ServerApi are sent, appended to API_PREFIX + "/config".
        super(GET, Consts.API_PREFIX + "/config");
    }

    @Override
    public HashMap<String, String> getArgs() {
        return new HashMap<>();
    }

    @Override
    public QrConfigResponse parseContent(JSONObject content) {
        // optJSONObject returns null when the config key is missing, and QrConfigResponse then
        // keeps its default regex.
        return new QrConfigResponse(content.optJSONObject(ApiConsts.ApiResults.CONFIG));
    }
}
