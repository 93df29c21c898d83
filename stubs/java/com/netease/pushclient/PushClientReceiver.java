// Stand-in for the NGPush push SDK (outside code): the app's receiver of the SDK's broadcasts. The app
// lists its subclasses in the manifest for the actions below; the SDK sends them to the app's package.
package com.netease.pushclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.push.utils.NotifyMessage;

public class PushClientReceiver extends BroadcastReceiver {
    public static final String ACTION_NEW_DEVID = "com.netease.pushclient.NEW_DEVID";
    public static final String ACTION_NOTIFY_MESSAGE = "com.netease.pushclient.NOTIFY_MESSAGE";
    public static final String ACTION_FUNCTION_CALLBACK = "com.netease.pushclient.FUNCTION_CALLBACK";
    static final String EXTRA_DEVID = "devId";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_ALARM_ID = "alarmId";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (PushManager.sContext == null) {
            PushManager.sContext = context.getApplicationContext();
        }
        String action = intent.getAction();
        if (ACTION_NEW_DEVID.equals(action)) {
            onGetNewDevId(context, intent.getStringExtra(EXTRA_DEVID));
        } else if (ACTION_NOTIFY_MESSAGE.equals(action)) {
            if (intent.hasExtra(EXTRA_ALARM_ID)) {
                NativePushManager.onAlarm(intent.getStringExtra(EXTRA_ALARM_ID));
            }
            onReceiveNotifyMessage(context, NotifyMessage.getFrom(intent));
        } else if (ACTION_FUNCTION_CALLBACK.equals(action)) {
            onFunctionCallBack(intent.getStringExtra(EXTRA_MESSAGE));
        }
    }

    /** The device got a (new) push device id. */
    public void onGetNewDevId(Context context, String devId) {
    }

    /** A notification arrived (from the push server or a local alarm): shown by default. */
    public void onReceiveNotifyMessage(Context context, NotifyMessage message) {
        PushManager.showNotification(context, message);
    }

    /** The answer of a function call to the push server (e.g. find), as {"methodId":..,"result":{..}}. */
    public void onFunctionCallBack(String message) {
    }
}
