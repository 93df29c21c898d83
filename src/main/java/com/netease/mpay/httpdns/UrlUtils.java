/*
 * Extracts the host part of a URL string using java.net.URL. It returns an empty string whenever
 * parsing fails.
 */
package com.netease.mpay.httpdns;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {

    public static String extractHost(String url) {
        String host = "";
        try {
            URL u = new URL(url);
            host = u.getHost();
        } catch (MalformedURLException e) {
            HttpDnsLog.logThrowable(e);
        } catch (Exception e) {
            HttpDnsLog.logThrowable(e);
        }
        return host;
    }




}
