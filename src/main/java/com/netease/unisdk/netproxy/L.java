/*
 * Wraps android.util.Log so that debug, warning and error messages are written only while a
 * process-wide debug flag is on, and every tag gets a fixed prefix. The flag starts off, and
 * NetProxyManager.request sets it from UniSdkUtils.isDebug on each call. Overloads that take
 * format arguments run them through String.format. Plain-message overloads drop null or empty
 * messages, while the Throwable overload logs whatever the flag says.
 */
package com.netease.unisdk.netproxy;

import android.text.TextUtils;
import android.util.Log;

public class L {

    private static boolean isDebug = false;
    /**
     * Prefix joined to the caller's tag with no separator, so a tag of "Mgr" logs as "UniSDK
     * NPMgr".
     */
    private static final String LOG_TAG = "UniSDK NP";

    public static void setDebug(boolean isDebug) {
        L.isDebug = isDebug;
    }

    public static void d(String tag, String format, Object... args) {
        if (isDebug) {
            Log.d(LOG_TAG + tag, createMsg(format, args));
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (isDebug) {
            Log.w(LOG_TAG + tag, createMsg(format, args));
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (isDebug) {
            Log.e(LOG_TAG + tag, createMsg(format, args));
        }
    }

    public static void d(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.d(LOG_TAG + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.w(LOG_TAG + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.e(LOG_TAG + tag, msg);
        }
    }

    public static void d(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public static void w(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.w(LOG_TAG, msg);
        }
    }

    public static void e(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (isDebug) {
            Log.e(LOG_TAG, msg);
        }
    }

    /**
     * Logs even when debug is off, and unlike the other overloads it does not skip an empty
     * message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(LOG_TAG + tag, msg, tr);
    }

    /**
     * With no arguments the format is returned unchanged, so a stray % sign is harmless; with
     * arguments, a format that does not match them throws from String.format to the caller.
     */
    private static String createMsg(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }

}
