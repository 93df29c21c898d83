/*
 * Wraps android.util.Log for channel code, with debug output switchable at run time, and reads the
 * device model and Android release from Build.
 */
package com.netease.ntunisdk.base;

import android.os.Build;
import android.util.Log;

// Log and device helpers of the UniSDK channels.
public class UniSdkUtils {
    public static boolean isDebug = false;

    /**
     * Debug lines are written only while isDebug is true; i, w and e log unconditionally.
     */
    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static String getMobileModel() {
        return Build.MODEL;
    }

    public static String getMobileVersion() {
        return Build.VERSION.RELEASE;
    }
}
