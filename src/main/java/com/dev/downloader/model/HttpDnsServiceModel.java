package com.dev.downloader.model;

import java.util.HashMap;

/**
 * The HostResolve tables of the configs (domestic / oversea), which the http-dns task resolves from.
 */
public class HttpDnsServiceModel {
    private static final HashMap<Short, HashMap<String, String[]>> tables = new HashMap<>();

    public static synchronized void update(short oversea, HashMap<String, String[]> map) {
        tables.put(oversea > 0 ? (short) 1 : (short) 0, map);
    }

    public static synchronized String[] get(short oversea, String host) {
        HashMap<String, String[]> map = tables.get(oversea > 0 ? (short) 1 : (short) 0);
        return null == map ? null : map.get(host);
    }
}
