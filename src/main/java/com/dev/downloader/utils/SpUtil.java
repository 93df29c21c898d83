/*
 * Keeps string values in the private preferences file "orbit_downloader"; calls made before init
 * return defaults and store nothing.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The downloader's preferences (configs, etags, kept reports).
 */
public class SpUtil {
    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("orbit_downloader", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return null == sp ? defValue : sp.getString(key, defValue);
    }

    /** Stores key/value pairs at once; a null value removes its key. */
    public static void append(String... keyValues) {
        if (null == sp) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        // Arguments are taken as key/value pairs, and an odd trailing key is ignored:
        // ("a","1","b",null) stores a and removes b.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (null == keyValues[i + 1]) {
                editor.remove(keyValues[i]);
            } else {
                editor.putString(keyValues[i], keyValues[i + 1]);
            }
        }
        // commit writes synchronously on the calling thread, and all pairs land together.
        editor.commit();
    }
}
