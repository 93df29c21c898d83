package com.dev.downloader.model;

import java.util.HashMap;

/**
 * Host to ip table that the backup clients resolve with (from the options' [resolve], the config's
 * HostResolve and the http-dns task). rotate makes a retry start from another ip of the list.
 */
public class HttpDnsModel {
    private static final HashMap<String, String[]> ips = new HashMap<>();
    private static int offset = 0;

    public static synchronized void update(String host, String[] addresses) {
        if (null != host && null != addresses && 0 < addresses.length) {
            ips.put(host, addresses);
            DnsRecords.putHttpDns(host, addresses, 0);
        }
    }

    public static synchronized void updateWhenNone(String host, String[] addresses) {
        if (!ips.containsKey(host)) {
            update(host, addresses);
        }
    }

    public static synchronized String[] get(String host) {
        String[] found = ips.get(host);
        if (null == found) {
            return null;
        }
        String[] rotated = new String[found.length];
        for (int i = 0; i < found.length; ++i) {
            rotated[i] = found[(i + offset) % found.length];
        }
        return rotated;
    }

    public static synchronized void rotate(int times) {
        offset = Math.max(0, times);
    }

    public static synchronized void resetFlag() {
        offset = 0;
    }
}
