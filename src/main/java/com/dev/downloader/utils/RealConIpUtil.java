package com.dev.downloader.utils;

import com.dev.downloader.model.DnsRecords;

import okhttp3.Call;

/**
 * The ip a call's host was resolved to, for the reports.
 */
public class RealConIpUtil {
    public static String get(Call call) {
        DnsRecords.DnsRecordInfo info = DnsRecords.getLocal(call.request().url().host());
        return null == info || 0 == info.ips.length ? "" : info.ips[0];
    }
}
