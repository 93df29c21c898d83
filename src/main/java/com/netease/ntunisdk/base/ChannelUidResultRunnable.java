/*
 * Parses a JSON reply for a channel user id, copies its fields into SdkMgr properties, then
 * reports a result code through SdkBase.access$18400 on the callback's base. A 200 code passes the
 * callback's own code; an empty reply, any other code, or any exception while parsing or decoding
 * passes 10. The optional login JSON arrives Base64-encoded and is decoded as UTF-8. It is handed
 * to channelSpecialParams, then read for token fields.
 */
package com.netease.ntunisdk.base;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

final class ChannelUidResultRunnable implements Runnable {
    final ChannelUidCallback callback;
    final String result;

    ChannelUidResultRunnable(ChannelUidCallback channelUidCallback, String result) {
        callback = channelUidCallback;
        this.result = result;
    }

    @Override
    public final void run() {
        SdkMgr sdkMgr = SdkMgr.getInst();
        UniSdkUtils.d("UniSDK Base", "handleChannelSdkUid result received, empty=" + TextUtils.isEmpty(result));
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonEntity = new JSONObject(result);
                int code = jsonEntity.optInt("code");

                // optInt yields 0 when "code" is absent, so a reply without it takes the failure
                // branch and reports 10.
                if (200 == code) {
                    String sdkuid = jsonEntity.optString("sdkuid");

                    // Each property is set only when its field is non-empty, so a missing field
                    // leaves any earlier value in place.
                    if (!TextUtils.isEmpty(sdkuid)) {
                        sdkMgr.setPropStr("UIN", sdkuid);
                    }
                    String gasToken = jsonEntity.optString("gas_token");
                    if (!TextUtils.isEmpty(gasToken)) {
                        sdkMgr.setPropStr("UNISDK_JF_GAS_TOKEN", gasToken);
                    }
                    String channelSpecialJson = jsonEntity.optString("unisdk_login_json");
                    if (!TextUtils.isEmpty(channelSpecialJson)) {
                        // Malformed Base64 makes decode throw, which the catch below turns into
                        // code 10.
                        channelSpecialJson = new String(Base64.decode(channelSpecialJson, Base64.DEFAULT), "UTF-8");
                        // The decoded text is passed on before it is parsed, so
                        // channelSpecialParams runs even when the next line then fails and 10 is
                        // reported.
                        callback.base.channelSpecialParams(channelSpecialJson);

                        JSONObject specialJsonEntity = new JSONObject(channelSpecialJson);
                        String access_token, expires_in, refresh_token;
                        access_token = specialJsonEntity.optString("access_token");
                        expires_in = specialJsonEntity.optString("expires_in");
                        refresh_token = specialJsonEntity.optString("refresh_token");

                        // Token values are kept out of the log; only their presence is shown.
                        UniSdkUtils.d("UniSDK Base", "access_token present = " + !TextUtils.isEmpty(access_token) + ", expires_in = " +
                                expires_in + ", refresh_token present=" + !TextUtils.isEmpty(refresh_token));

                        if (!TextUtils.isEmpty(access_token)) {
                            sdkMgr.setPropStr("SESSION",access_token);
                        }
                        if (!TextUtils.isEmpty(expires_in)) {
                            sdkMgr.setPropStr("TIMESTAMP",expires_in);
                        }
                        if (!TextUtils.isEmpty(refresh_token)) {
                            sdkMgr.setPropStr("REFRESH_TOKEN",refresh_token);
                        }
                    }
                    // Reached with success even when no optional field was present.
                    SdkBase.access$18400(callback.base, callback.code);
                } else {
                    SdkBase.access$18400(callback.base, 10);
                }
            } catch (Exception e) {
                UniSdkUtils.d("UniSDK Base", "channelSpecialParams exception:" + e.getMessage());
                SdkBase.access$18400(callback.base, 10);
            }
        } else {
            SdkBase.access$18400(callback.base, 10);
        }
    }
}
