/*
 * Writes each message to logcat under an "Orbit-" tag. Once setLFOpen has been called and init
 * found an external files folder, every message is also appended to a file, one line per message.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The downloader's log: logcat, and with a job's [logopen] also the file orbit/orbit.log in the app's
 * external files folder.
 */
public class LogUtil {
    private static final String PREFIX = "Orbit-";
    private static File logFile;
    /**
     * File logging is off until setLFOpen; nothing shown turns it off again.
     */
    private static boolean lfOpen = false;

    public static void init(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (null != dir) {
            // Without an external files folder, logFile stays null and nothing is written to the
            // file.
            logFile = new File(dir, "orbit/orbit.log");
        }
    }

    public static void setLFOpen() {
        lfOpen = true;
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
        toFile("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
        toFile("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
        toFile("E", tag, msg);
    }

    /**
     * Synchronized so lines from different threads never interleave; the file is opened in append
     * mode and closed on each call.
     */
    private static synchronized void toFile(String level, String tag, String msg) {
        if (!lfOpen || null == logFile) {
            return;
        }
        logFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // Each line reads "millis level/tag: msg"; write failures are dropped.
            writer.write(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException ignored) {
        }
    }
}
