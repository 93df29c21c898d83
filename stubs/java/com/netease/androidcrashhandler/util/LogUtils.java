// Stand-in for the crash-hunter SDK (com.netease.androidcrashhandler), outside code that no registry
// serves: its logger, writing to Android's log.
package com.netease.androidcrashhandler.util;

import android.util.Log;

public class LogUtils {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
