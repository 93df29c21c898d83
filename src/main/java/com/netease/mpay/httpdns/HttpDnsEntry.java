/*
 * Holds the resolved IP list for a host with a cursor over it and a freshness window measured from
 * the last sync time. advanceIndex moves the cursor only while the entry is fresh and another IP
 * remains. toJson and fromJson round-trip only the IPs (joined with '#'), the timestamp and the
 * TTL. currentIndex, isIpPrior and syncSuccess are not stored, so a restored entry starts at index
 * 0 with both flags false.
 */
package com.netease.mpay.httpdns;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpDnsEntry {

    public final List<String> ipAddresses;
    public int currentIndex;
    public long syncTimestamp;
    public long syncTtlMillis;
    public boolean isIpPrior;
    public boolean syncSuccess;

    public HttpDnsEntry(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
        this.isIpPrior = false;
        this.syncSuccess = false;
        this.syncTimestamp = 0L;
        // 300000 ms is five minutes. With syncTimestamp left at 0, isFresh is false until a real
        // timestamp is set.
        this.syncTtlMillis = 300000L;
    }

    /**
     * For example, timestamp 1000 and TTL 300000 keep the entry fresh while the current time is
     * below 301000.
     */
    public boolean isFresh() {
        return System.currentTimeMillis() - this.syncTimestamp < this.syncTtlMillis;
    }

    public boolean hasNextIp() {
        int nextIndex = this.currentIndex + 1;
        // With 3 IPs and currentIndex 2, nextIndex is 3, which is not below 3, so the result is
        // false.
        return this.isFresh() && nextIndex >= 0 && nextIndex < this.ipAddresses.size();
    }

    /**
     * Returns false without moving the cursor once the entry is stale or already on the last IP.
     */
    public boolean advanceIndex() {
        boolean result = this.hasNextIp();
        if (result) {
            ++this.currentIndex;
        }

        return result;
    }

    @Override
    public String toString() {
        return "HttpDnsEntry{" +
                "ipAddresses=" + ipAddresses +
                ", currentIndex=" + currentIndex +
                ", syncTimestamp=" + syncTimestamp +
                ", syncTtlMillis=" + syncTtlMillis +
                ", isIpPrior=" + isIpPrior +
                ", syncSuccess=" + syncSuccess +
                '}';
    }

    /**
     * Returns null when the text is not JSON or lacks "ips", "timestamp" or "ttl".
     */
    public static HttpDnsEntry fromJson(String string) {
        try {
            JSONObject json = new JSONObject(string);
            // Splitting an empty "ips" string yields a one-element list holding "", not an empty
            // list.
            HttpDnsEntry entry = new HttpDnsEntry(Arrays.asList(json.getString("ips").split("#")));
            entry.syncTimestamp = json.getLong("timestamp");
            entry.syncTtlMillis = json.getLong("ttl");
            return entry;
        } catch (JSONException e) {
            HttpDnsLog.logThrowable(e);
            return null;
        }
    }

    public String toJson() {

        String ips = "";
        try {
            JSONObject json = new JSONObject();
            // The empty case is handled separately because get(0) would throw on an empty list.
            if(ipAddresses.isEmpty()){
                ips = "";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(ipAddresses.get(0));
                for(int i = 1; i < ipAddresses.size(); i++){
                    sb.append("#").append(ipAddresses.get(i));
                }
                ips = sb.toString();
            }
            json.put("ips", ips);
            json.put("timestamp", syncTimestamp);
            json.put("ttl", syncTtlMillis);
            return json.toString();
        } catch (JSONException e) {
            HttpDnsLog.logThrowable(e);
            return "";
        }
    }

}
