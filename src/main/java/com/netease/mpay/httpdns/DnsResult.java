/*
 * Parses a JSON text into a domain name, a TTL and a list of address strings, dropping entries
 * that fail the address-shape check. Every failure during parsing is rethrown as JSONException, so
 * callers handle a single exception type.
 */
package com.netease.mpay.httpdns;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DnsResult {
    public ArrayList<String> ips;
    public final String domain;
    public int ttl;

    public DnsResult(String data) throws JSONException {
        try {
            JSONTokener tokener = new JSONTokener(data);
            JSONObject json = (JSONObject)tokener.nextValue();
            this.domain = json.optString("domain");
            // A missing "ttl" gives 0 and a missing "domain" gives an empty string, so neither key
            // is required.
            this.ttl = json.optInt("ttl");
            this.ips = new ArrayList<String>();
            JSONArray jsonArray = json.optJSONArray("addrs");
            // If "addrs" is absent, optJSONArray returns null and length() throws
            // NullPointerException, which the generic catch turns into JSONException.
            for(int i = 0; i < jsonArray.length(); i++){
                String ip = jsonArray.getString(i);
                // keep only entries with exactly three non-digit characters (dotted IPv4)
                boolean isIp = !(TextUtils.isEmpty(ip) || 3 != ip.replaceAll("\\d", "").length());
                if(isIp){
                    ips.add(ip);
                }
            }

        } catch (ClassCastException e) {
            // Reached when the top-level value is not an object, for example an array or a bare
            // string.
            throw new JSONException(e.getMessage());
        } catch (Exception e) {
            throw new JSONException(e.getMessage());
        }
    }
}
