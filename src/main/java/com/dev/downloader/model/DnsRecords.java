/*
 * Keeps two static host-to-record maps, one for local DNS lookups and one for HTTP-DNS results,
 * each holding the resolved ips and a lookup time. Every access goes through synchronized static
 * methods sharing the class lock, and a later put for the same host replaces the earlier record.
 */
package com.dev.downloader.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The ips and lookup times of the hosts resolved by the local dns and by http-dns, for the reports.
 */
public class DnsRecords {
    private static final HashMap<String, DnsRecordInfo> local = new HashMap<>();
    private static final HashMap<String, DnsRecordInfo> httpDns = new HashMap<>();

    public static class DnsRecordInfo {
        public final String[] ips;
        public final long time;

        DnsRecordInfo(String[] ips, long time) {
            this.ips = ips;
            this.time = time;
        }
    }

    public static synchronized void putLocal(String host, String[] ips, long time) {
        local.put(host, new DnsRecordInfo(ips, time));
    }

    public static synchronized void putHttpDns(String host, String[] ips, long time) {
        httpDns.put(host, new DnsRecordInfo(ips, time));
    }

    public static synchronized Set<String> getAllHosts() {
        // Builds a fresh set that merges the hosts of both maps, so callers can iterate it without
        // holding the lock.
        Set<String> hosts = new HashSet<>(local.keySet());
        hosts.addAll(httpDns.keySet());
        return hosts;
    }

    public static synchronized DnsRecordInfo getLocal(String host) {
        return local.get(host);
    }

    public static synchronized DnsRecordInfo getHttpDns(String host) {
        return httpDns.get(host);
    }
}
