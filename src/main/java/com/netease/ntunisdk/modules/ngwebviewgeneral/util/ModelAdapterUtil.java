/*
 * Detects emulator or OS builds that need special handling. init reads two system properties once
 * into static fields, and isProblemVersion judges from those cached values. init must therefore
 * run first; before it, mumuModel is null and isProblemVersion throws.
 */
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

    /**
     * Calls android.os.SystemProperties.get(String) through reflection because that class is not
     * public SDK API. An empty result or any reflection failure yields defaultValue.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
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
        return defaultValue;
    }

    /**
     * Returns true when the player version is below 3.5.17 and the release starts with "12", or
     * whenever the release starts with "6".
     */
    public static boolean isProblemVersion() {
        if (mumuVersion != "none" && compareVersion(mumuVersion, "3.5.17") < 0) {
            if (mumuModel != "none" && mumuModel.startsWith("12")) {
                return true;
            }
        }
        if (mumuModel.startsWith("6")) {
            return true;
        }
        return false;
    }

    // compares dotted versions part by part, by the number each part starts with
    private static int compareVersion(String version, String other) {
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // Cuts each part at its first non-digit and prefixes "0", so an empty or non-numeric
            // part reads as 0, and missing trailing parts also count as 0. For example, "3.5.9"
            // against "3.5.17" compares 3=3, then 5=5, then 9<17, which gives a negative result;
            // "3.5" equals "3.5.0".
            long part = i < parts.length ? Long.parseLong("0" + parts[i].replaceAll("\\D.*", "")) : 0;
            long otherPart = i < otherParts.length ? Long.parseLong("0" + otherParts[i].replaceAll("\\D.*", "")) : 0;
            if (part != otherPart) {
                return Long.compare(part, otherPart);
            }
        }
        return 0;
    }
}
