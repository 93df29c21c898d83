/*
 * Interface whose two callbacks each receive a JSONObject, one on cancel, one on finish.
 */
package com.netease.pharos;

import org.json.JSONObject;

public interface OnNetLagCallback {
	void onCancel(JSONObject json);
	void onFinish(JSONObject json);
}
