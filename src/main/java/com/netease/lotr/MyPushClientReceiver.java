/*
 * Logs each new push device id, and sets an icon on incoming notifications before the base
 * receiver handles them.
 */
package com.netease.lotr;

import android.content.Context;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

public class MyPushClientReceiver extends PushClientReceiver
{

	@Override
	public void onGetNewDevId(Context context, String devId) {
		Log.w("LOTR_NX", String.format("MyPushClientReceiver.onGetNewDevId: [%s]", devId));
	}

	@Override
	public void onReceiveNotifyMessage(Context context, NotifyMessage message) {
		Log.w("LOTR_NX", "MyPushClientReceiver.onReceiveNotifyMessage");
    	// The push drawable is looked up by name at runtime; getIdentifier returns 0 if none
    	// exists.
    	message.setIcon(context.getResources().getIdentifier("push", "drawable", context.getPackageName()));
    	// The icon is set first so the base handling receives it.
    	super.onReceiveNotifyMessage(context, message);
	}

}
