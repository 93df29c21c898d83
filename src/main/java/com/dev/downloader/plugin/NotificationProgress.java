/*
 * Bridges download progress to a notification kit. check() probes whether the kit can start,
 * update() registers a listener on its first call and then keeps writing the latest byte counts
 * into one shared JSON object, and finish() stamps a result code and unregisters. The listener
 * builds nothing itself: it hands back that same object whenever asked, so whatever update() last
 * wrote is what is read. Every kit call is wrapped so that a failure is only logged.
 */
package com.dev.downloader.plugin;

import com.dev.downloader.constant.PluginState;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;
import com.netease.sdk.notificationkit.NotificationConfig;
import com.netease.sdk.notificationkit.NotificationKitManager;
import com.netease.sdk.notificationkit.NotificationListener;

import org.json.JSONObject;

public class NotificationProgress extends Plugin {

    private final String id;
    private final long time;
    private Object config;

    private final JSONObject pgObject = new JSONObject();

    public NotificationProgress(String id, long time) {
        this.id = id;
        this.time = time;
    }

    @Override
    protected void check() {
        try {
            NotificationKitManager mng = NotificationKitManager.getInstance();
            // Any Throwable here, including a missing kit class, leaves the plugin NotReady
            // instead of propagating.
            mng.initNotification(ContextRef.getInstance(null).get());
            state = PluginState.Ready;
        } catch (Throwable e) {
            LogUtil.i("NotificationProgress", "check: " + e);
            state = PluginState.NotReady;
        }
    }

    public void update(long bytes, long size) {
        try {
            // Registration happens once per instance; later calls only overwrite bytes and size.
            if (null == config) {
                config = new NotificationConfig(1, time, id);
                NotificationKitManager mng = NotificationKitManager.getInstance();
                mng.registerNotificationBarListener((NotificationConfig) config, new NotificationListener() {
                    @Override
                    public JSONObject onReceiveData() {
                        LogUtil.i("NotificationProgress", "onReceiveData");
                        return pgObject;
                    }

                    @Override
                    public void onSendData(JSONObject data) {
                        LogUtil.i("NotificationProgress", "onSendData: " + data);
                    }
                });
                // Code 0 marks an active download; finish() replaces it with 1 on success or 2 on
                // failure.
                pgObject.putOpt("code", 0);
            }
            pgObject.putOpt("bytes", bytes);
            pgObject.putOpt("size", size);
        } catch (Throwable e) {
            LogUtil.i("NotificationProgress", "update: " + e);
        }
    }

    public void finish(boolean isSuc) {
        try {
            // If update() never ran there is no registration, so nothing is stamped or
            // unregistered.
            if (null != config) {
                pgObject.putOpt("code", isSuc ? 1 : 2);
                NotificationKitManager mng = NotificationKitManager.getInstance();
                mng.unregisterNotificationBarListener((NotificationConfig) config);
            }
        } catch (Throwable e) {
            LogUtil.i("NotificationProgress", "finish: " + e);
        }
    }
}
