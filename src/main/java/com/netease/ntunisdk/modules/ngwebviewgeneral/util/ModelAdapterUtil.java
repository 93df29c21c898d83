package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.text.TextUtils;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.lang.reflect.Method;

public class ModelAdapterUtil {
    private static String mumuVersion;

    private static String mumuModel;
    private final static String TAG = "Ngwebview ModelAdapterUtil";

    public static void init() {
        mumuVersion = getSystemProperty("nemud.player_version", "none");
        mumuModel = getSystemProperty("ro.build.version.release", "none");
        NgWebviewLog.d(TAG,"mumuVersion: " + mumuVersion);
        NgWebviewLog.d(TAG,"mumuModel: " + mumuModel);
    }

    public static String getSystemProperty(String key, String defultValue) {
        String value = defultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            value = (String) (get.invoke(null, key));
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Exception e) {
            NgWebviewLog.d(TAG,"Unable to read system properties");
        }
        return defultValue;
    }

    public static boolean isProblemVersion() {
        if (mumuVersion != "none" && mumuVersion.compareTo("3.5.17") < 0) {
            if (mumuModel != "none" && mumuModel.startsWith("12")) {
                return true;
            }
        }
        if (mumuModel.startsWith("6")) {
            return true;
        }
        return false;
    }
}
