// Stand-in for CC's live-data SDK (com.netease.cc.cclivedatasdk), outside code and a service that are
// not rebuilt: it keeps the fields of each JSON command it is told and answers them as its data.
package com.netease.cc.cclivedatasdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class CCLiveDataSdk {
    private static final JSONObject sData = new JSONObject();

    public static synchronized int control(String json) {
        try {
            JSONObject command = new JSONObject(json);
            for (Iterator<String> keys = command.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sData.put(key, command.get(key));
            }
            return 0;
        } catch (JSONException e) {
            return -1;
        }
    }

    public static synchronized String getData() {
        return sData.toString();
    }
}
