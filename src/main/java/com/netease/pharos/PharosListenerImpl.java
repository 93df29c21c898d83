/*
 * Listener interface whose five callbacks each receive their payload as a single JSONObject.
 */
package com.netease.pharos;

import org.json.JSONObject;

public interface PharosListenerImpl {
	public void onPharosServer(JSONObject json);
	public void onPharosPolicy(JSONObject json);
	public void onPharosQos(JSONObject json);
	public void onNetworkChanged(JSONObject json);
	public void onResult(JSONObject json);
}
