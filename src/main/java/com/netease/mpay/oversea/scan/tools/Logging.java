/*
 * Writes debug logs tagged with Consts.SDK_NAME.
 */
package com.netease.mpay.oversea.scan.tools;

import android.util.Log;

import com.netease.mpay.oversea.scan.Consts;

/**
 * Log.d is called for every message, with no level check of its own.
 */
public class Logging {
    public static void log(String msg) {
        Log.d(Consts.SDK_NAME, msg);
    }
}
