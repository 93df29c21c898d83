package com.ZenviVex;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// The CC message client's entry: hands each JSON command to one CCMsgController and gives back the
// messages it has received since the last fetch.
public class ZenviVex {

	private static final ZenviVex sInstance = new ZenviVex();

	private CCMsgController mController;

	public static ZenviVex shareInstance() {
		return sInstance;
	}

	// 0: the command is taken; -1: it is not a JSON object
	public synchronized int control(String json, int context) {
		JSONObject obj;
		try {
			obj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("[ZenviVex]", "control is not json: " + json);
			return -1;
		}
		if (mController == null) {
			mController = new CCMsgController();
		}
		mController.control(obj, context);
		return 0;
	}

	public synchronized List<String> fetchMessage() {
		return mController == null ? null : mController.fetchUnreadMsgs();
	}
}
