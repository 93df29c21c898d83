// Stand-in for the crash-hunter SDK: the parameters sent with each crash report.
package com.netease.androidcrashhandler.init;

import org.json.JSONObject;

public class ParamsInfo {
    private final JSONObject mParamsJson = new JSONObject();

    public JSONObject getmParamsJson() {
        return mParamsJson;
    }
}
