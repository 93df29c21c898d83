/*
 * Checks that a string parses as a URL whose protocol is http or https, answering false and
 * logging for null or malformed input.
 */
package com.netease.environment.utils;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtils {
    private static final String TAG = "HttpUtils";

    /**
     * 只接受http/https地址
     */
    public static boolean verifyURL(String urlString) {
        if (urlString == null) {
            return false;
        }
        try {
            // An unknown protocol, such as "foo:", makes the URL constructor throw, so it also
            // ends as false.
            String protocol = new URL(urlString).getProtocol();
            return "http".equals(protocol) || "https".equals(protocol);
        } catch (MalformedURLException e) {
            LogUtils.error(TAG, "bad url " + urlString);
            return false;
        }
    }
}
