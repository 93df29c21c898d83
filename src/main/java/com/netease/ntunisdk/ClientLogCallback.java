/*
 * Single-method callback that receives a finished JSON record; here it carries client log events.
 */
package com.netease.ntunisdk;

import org.json.JSONObject;

public interface ClientLogCallback {

    void onFinish(JSONObject jsonObject);
}
