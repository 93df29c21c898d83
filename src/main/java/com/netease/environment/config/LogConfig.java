/*
 * Writes an exception, with a time stamp and an optional place name, to the log. Once SdkData
 * holds a context, it also appends the same line to a file in the app's files folder.
 */
package com.netease.environment.config;

import android.content.Context;

import com.netease.environment.utils.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 异常日志: 打印并追加保存到应用文件目录下
 */
public class LogConfig {
    private static final String TAG = "LogConfig";
    public static final String FILE_NAME = "envsdk_exception.log";

    public static void saveExceptionLog(Exception e) {
        saveExceptionLog(e, null);
    }

    public static void saveExceptionLog(Exception e, String where) {
        String line = System.currentTimeMillis() + " " + (where == null ? "" : where + " ") + e;
        LogUtils.error(TAG, line);
        Context context = SdkData.getContext();
        // Before initSDK there is no context, so the line only reaches the log.
        if (context == null) {
            return;
        }
        // The true flag opens the file for appending, so it grows across runs; write errors are
        // logged, not thrown.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            writer.write(line + "\n");
        } catch (IOException ioe) {
            LogUtils.error(TAG, ioe.toString());
        }
    }
}
