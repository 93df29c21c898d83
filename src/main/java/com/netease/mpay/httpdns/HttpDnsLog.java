/*
 * Writes messages to Android's log under the tag "HttpDns", formatting each one through the shared
 * LogConfig. The level in that config gates logThrowable and logDebug, while log itself writes
 * whatever it is given. setEnabled swaps the config for a new one.
 */
package com.netease.mpay.httpdns;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class HttpDnsLog {
    /**
     * The config is replaced as a whole rather than changed field by field, so readers see either
     * the old object or the new one.
     */
    public static LogConfig config = new LogConfig(1, 0, "[%p-%l-%c]-#%t:%m");

    /**
     * Renders the full stack trace into a string and logs it as a warning (level 0).
     */
    public static void logThrowable(Throwable e) {
        if(e==null) return;
        StringWriter wr = new StringWriter();
        e.printStackTrace(new PrintWriter(wr));
        wr.flush();
        String cause = wr.toString();
        if (HttpDnsLog.config.level >= 0){
            HttpDnsLog.log(0, cause);
        }
    }

    public static void log(int level, String msg) {
        String message = HttpDnsLog.config.format(level, msg);
        switch(level) {
            case -1:
                Log.e("HttpDns", message);
                break;
            case 0:
                Log.w("HttpDns", message);
                break;
            case 1:
            // Level 1 and any unlisted level go to info. Case 2 comes last, so there is no
            // fallthrough into it.
            default:
                Log.i("HttpDns", message);
                break;
            case 2:
                Log.d("HttpDns", message);
        }

    }

    public static void logDebug(String msg) {
        if (HttpDnsLog.config.level < 2) return;
        HttpDnsLog.log(2, msg);
    }

    public static synchronized void setEnabled(boolean enable) {
        HttpDnsLog.config = new LogConfig(enable ? 2 : -1, 0, "[%p-%l-%c]-#%t:%m");
    }
}
