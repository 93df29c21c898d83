package com.netease.ntunisdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * What the consent page hands back: the client-log callback the channel sets, and the consent of a
 * {@code cmpOnUpdateConsent} message ({@code event}, {@code allPurposes}, {@code enabledPurposes},
 * {@code allVendors}, {@code enabledVendors}), kept where SdkNgConsentManager reads it.
 */
public class CmpDataUtil {
    public static int mEvent = 0;
    private static ClientLogCallback sCallback;

    public static void setCallback(ClientLogCallback callback) {
        sCallback = callback;
    }

    public static ClientLogCallback getCallback() {
        return sCallback;
    }

    public static void handleCallback(Context context, JSONObject json) {
        mEvent = json.optInt("event", 0);
        NgConsentManagerSPUtil.setParam(context, NgConsentManagerSPUtil.AllPurposes, json.optString("allPurposes"));
        NgConsentManagerSPUtil.setParam(context, NgConsentManagerSPUtil.EnabledPurposes, json.optString("enabledPurposes"));
        NgConsentManagerSPUtil.setParam(context, NgConsentManagerSPUtil.AllVendors, json.optString("allVendors"));
        NgConsentManagerSPUtil.setParam(context, NgConsentManagerSPUtil.EnabledVendors, json.optString("enabledVendors"));
        NgConsentManagerSPUtil.setParam(context, NgConsentManagerSPUtil.LastCmpOpenCallback, json.toString());
    }
}
