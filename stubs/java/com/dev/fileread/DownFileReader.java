// Stand-in for com.dev.fileread, the Orbit downloader's file-reading test tool (outside code, not in the
// first commit): copy() puts the files the app ships under assets/downfile into the downloader's folder
// (<external files>/downfile), show() lists the files of a folder (null: that one) in a dialog.
package com.dev.fileread;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownFileReader {
    private static final String TAG = "DownFileReader";
    private static final String DIR = "downfile";

    public static void copy(Context context) {
        File dir = new File(context.getExternalFilesDir(null), DIR);
        dir.mkdirs();
        try {
            for (String name : context.getAssets().list(DIR)) {
                try (InputStream in = context.getAssets().open(DIR + "/" + name);
                     OutputStream out = new FileOutputStream(new File(dir, name))) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "copy: " + e);
        }
    }

    public static void show(Context context, String path) {
        File dir = path == null ? new File(context.getExternalFilesDir(null), DIR) : new File(path);
        String[] names = dir.list();
        new AlertDialog.Builder(context)
                .setTitle(dir.getPath())
                .setItems(names == null ? new String[0] : names, null)
                .show();
    }
}
