/*
 * Resolves resources by name in the calling app's own package. An unknown name gives id 0 and the
 * lookup then throws, and getString catches that and returns the default instead (null for the
 * two-argument form).
 */
package com.netease.ntunisdk;

import android.content.Context;

public class ResUtils {

    public static int getResId(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static String getString(Context context, String name) {
        return getString(context, name, null);
    }

    public static String getString(Context context, String name, String defaultString) {
        try {
            int resourceId = getResId(context, name, "string");
            return context.getResources().getString(resourceId).trim();
        } catch (Exception ignored) {

        }
        return defaultString;

    }

}
