/*
 * Helpers for reading resources in the SDK's language rather than the device's.
 */
package com.netease.mpay.oversea.scan;

import android.content.Context;
import android.content.res.Configuration;

public class ScannerUtils {

    /**
     * 按 Consts.language 取字符串
     */
    public static String getStringByLocale(Context context, int resId) {
        // The configuration is copied, so the context's own configuration stays unchanged and only
        // the derived context uses Consts.language.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Consts.language.getLocale());
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
