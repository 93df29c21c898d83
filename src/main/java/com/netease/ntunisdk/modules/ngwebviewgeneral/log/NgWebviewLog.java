/*
 * Forwards webview-module log lines to android.util.Log at debug, info and error level with no
 * filtering, so debug lines are written in release builds as well.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.log;

import android.util.Log;

public class NgWebviewLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
