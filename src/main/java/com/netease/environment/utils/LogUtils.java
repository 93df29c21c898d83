/*
 * Gates Android logcat output behind one static switch that starts off. info and error write only
 * after enableLog(true), and they drop calls whose tag or message is null.
 */
package com.netease.environment.utils;

import android.util.Log;

/**
 * log打印工具
 *
 */
public class LogUtils {
    /**
     * Prefix joined to each caller's tag, so a tag of RC4Utils logs as EnvSDK_RC4Utils.
     */
    public static final String TAG = "EnvSDK_";
    private static boolean sIfLogConsole = false;

    /**
     * 打印info类型log
     *
     * @param msg 要打印的内容
     */
    public static void info(String tag, String msg) {
        if (sIfLogConsole && tag != null && msg != null) {
            Log.i(TAG + tag, msg);
        }
    }

    /**
     * 打印error类型的log
     *
     * @param msg 要打印的内容
     */
    public static void error(String tag, String msg) {
        if (sIfLogConsole && tag != null && msg != null) {
            Log.e(TAG + tag, msg);
        }
    }

    /**
     * 设置是否打印log
     */
    public static void enableLog(boolean flag) {
        sIfLogConsole = flag;
    }

}
