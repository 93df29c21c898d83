/*
 * Reads one query parameter from a Uri or a URL string. Any exception is logged and turned into
 * null, so callers get null both for a missing key and for a failure.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.net.Uri;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

public class UriUtil {
    /**
     * Uri.getQueryParameter throws for non-hierarchical URIs, such as "mailto:" ones, and that
     * case lands in the catch.
     */
    public static String getQueryParameter(Uri uri, String key)  {
        try {
            return uri.getQueryParameter(key);
        } catch (Exception e) {
            NgWebviewLog.e("UriUtil", "getQueryParameter Exception : " + e.getMessage());
            return null;
        }
    }

    public static String getQueryParameter(String urlStr, String key)  {
        try {
            Uri uri = Uri.parse(urlStr);
            return uri.getQueryParameter(key);
        } catch (Exception e) {
            NgWebviewLog.e("UriUtil", "getQueryParameter Exception : " + e.getMessage());
            return null;
        }
    }
}
