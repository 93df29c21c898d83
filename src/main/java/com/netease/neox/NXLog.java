/*
 * Routes log messages to native logging. e and w use fixed error and warning entry points, and i
 * passes a caller-chosen level. logException renders the full stack trace into a string and sends
 * it at error level.
 */
package com.netease.neox;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class NXLog {
    public static void e(String message) {
        NXLog.NativeLogError(message);
    }

    public static void w(String message) {
        NXLog.NativeLogWarning(message);
    }

    public static void i(int level, String message) {
        NXLog.NativeLog(level, message);
    }

    public static void logException(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        e(sw.toString());
    }

    private static native void NativeLogError(String message);
    private static native void NativeLogWarning(String message);
    private static native void NativeLog(int level, String message);

}
