/*
 * Handles push client callbacks. When a new device id containing a fixed marker arrives, it
 * creates a notification channel from string resources. A server callback whose methodId is "find"
 * has its "result" object forwarded as JSON text to the push plugin's native token handler. Parse
 * failures, including missing keys, are logged through NXLog and otherwise ignored.
 */
package com.netease.neox;

import android.content.Context;

import com.netease.neox.ngpush.R;
import com.netease.pushclient.PushClientReceiver;
import com.netease.pushclient.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NXPushClientReceiver extends PushClientReceiver {
    @Override
    //Call when get device Id
    public void onGetNewDevId(Context context, String newDevId) {
        if (newDevId.contains("oppo")) {
            // The arguments are channel id, channel name, group name and group id from resources,
            // in that order.
            PushManager.createPushChannel(context.getString(R.string.nxngpush_oppo_channel_id),
                    context.getString(R.string.nxngpush_oppo_channel_name),
                    context.getString(R.string.nxngpush_oppo_group_name),
                    context.getString(R.string.nxngpush_oppo_group_id),
                    true, true, true, null);
        }
    }

    @Override
    //Call when server notify an event
    public void onFunctionCallBack(String message) {
        try {
            JSONObject functionCallBackMessage = new JSONObject(message);
            String methodId = functionCallBackMessage.getString("methodId");
            if ("find".equals(methodId)) {
                PluginNGPush.NativeOnTokenInfo(functionCallBackMessage.getJSONObject("result").toString());
            }
        } catch (JSONException exception) {
            NXLog.logException(exception);
        }
    }
}
