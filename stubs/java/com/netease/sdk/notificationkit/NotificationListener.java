package com.netease.sdk.notificationkit;

import org.json.JSONObject;

/**
 * Stand-in for the NetEase notification kit: the source of a notification's data
 * ({"code": 0 running / 1 done / 2 failed, "bytes", "size"}).
 */
public interface NotificationListener {
    JSONObject onReceiveData();

    void onSendData(JSONObject data);
}
