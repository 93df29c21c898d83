package com.netease.ntunisdk.modules.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 模块管理：各模块以 extendFunc(source, module, json) 调用公共模块<br>
 * 目前提供 deviceInfo 模块；未知模块或方法返回空串
 */
public class ModulesManager {

    private static final String TAG = "ModulesManager";

    private static ModulesManager sInst = null;
    private Context mContext = null;
    private final String mTransId = UUID.randomUUID().toString();

    private ModulesManager() {

    }

    public static synchronized ModulesManager getInst() {
        if (sInst == null) {
            sInst = new ModulesManager();
        }
        return sInst;
    }

    public void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    public void reInit(Context context) {
        init(context);
    }

    public String extendFunc(String source, String module, String json) {
        Log.i(TAG, "extendFunc source=" + source + ", module=" + module + ", json=" + json);
        if (mContext == null || !"deviceInfo".equals(module)) {
            return "";
        }
        try {
            String methodId = new JSONObject(json).optString("methodId");
            if ("getNetworkInfoJson".equals(methodId)) {
                return getNetworkInfoJson();
            } else if ("getNetworkType".equals(methodId)) {
                NetworkInfo info = getActiveNetworkInfo();
                return (info == null || !info.isConnected()) ? "none" : info.getTypeName().toLowerCase(Locale.US);
            } else if ("getUDID".equals(methodId)) {
                return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if ("getTimeZone".equals(methodId)) {
                return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US);
            } else if ("getAreaZone".equals(methodId)) {
                return TimeZone.getDefault().getID();
            } else if ("getTransId".equals(methodId)) {
                return mTransId;
            }
        } catch (Exception e) {
            Log.w(TAG, "extendFunc Exception: " + e);
        }
        return "";
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private String getNetworkInfoJson() throws Exception {
        JSONObject json = new JSONObject();
        NetworkInfo info = getActiveNetworkInfo();
        json.put("isConnected", info != null && info.isConnected());
        if (info != null) {
            json.put("getType", info.getType());
        }
        return json.toString();
    }
}
