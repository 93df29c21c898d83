/*
 * Checks three HTTP DNS pieces in isolation: parsing a resolver answer into a DnsResult, the
 * freshness, rotation and JSON round trip of a cached HttpDnsEntry, and host extraction by
 * UrlUtils, including the warning it logs when a URL has no scheme.
 */
package com.netease.mpay.httpdns;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {
    @Test
    public void resolverAnswerKeepsDomainTtlAndIpv4() throws Exception {
        // Of the four addrs, only the two IPv4 entries survive: the IPv6 address and the host name
        // are dropped, and the cname field is not checked.
        DnsResult r = new DnsResult("{\"domain\":\"game.example\",\"ttl\":60,\"cname\":\"x\","
                + "\"addrs\":[\"10.0.0.1\",\"2001:db8::1\",\"game.example\",\"192.168.1.20\"]}");
        assertEquals("game.example", r.domain);
        assertEquals(60, r.ttl);
        assertEquals(List.of("10.0.0.1", "192.168.1.20"), r.ips);
        try {
            // A top-level JSON array instead of an object is rejected with JSONException.
            new DnsResult("[\"10.0.0.1\"]");
            fail();
        } catch (org.json.JSONException expected) {
        }
    }

    @Test
    public void cacheEntryFreshnessRotationAndJson() {
        HttpDnsEntry e = new HttpDnsEntry(Arrays.asList("10.0.0.1", "10.0.0.2"));
        e.syncTimestamp = System.currentTimeMillis();
        e.syncTtlMillis = 60000;
        assertTrue(e.isFresh());
        // With two addresses, the first advance moves from index 0 to 1 and returns true; the
        // second finds no further address, returns false and leaves the index at 1.
        assertTrue(e.advanceIndex());
        assertEquals(1, e.currentIndex);
        assertFalse(e.advanceIndex());
        assertEquals(1, e.currentIndex);

        HttpDnsEntry back = HttpDnsEntry.fromJson(e.toJson());
        assertEquals(e.ipAddresses, back.ipAddresses);
        assertEquals(e.syncTimestamp, back.syncTimestamp);
        assertEquals(60000, back.syncTtlMillis);
        // The index is not carried through toJson/fromJson: a restored entry starts at 0 again.
        assertEquals(0, back.currentIndex);

        back.syncTimestamp -= 61000;        // its TTL has passed
        assertFalse(back.isFresh());
        // Once stale, the entry refuses to rotate even though index 1 is still free.
        assertFalse(back.advanceIndex());
        assertNull(HttpDnsEntry.fromJson("{}"));
    }

    @Test
    public void extractHost() {
        assertEquals("dns.example", UrlUtils.extractHost("https://dns.example:443/d?host=a"));
        ShadowLog.clear();
        // Without a scheme the URL cannot be parsed, so the result is the empty string and a
        // warning goes to the HttpDns tag.
        assertEquals("", UrlUtils.extractHost("dns.example/d"));
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("HttpDns").get(0);
        // The pattern expects a bracketed prefix with a number, the W level and the method name,
        // then the exception class after "#...:".
        assertTrue(logged.msg, logged.msg.matches("(?s)\\[\\d+-W-UrlUtils\\.extractHost\\]-#.+:java\\.net\\.MalformedURLException.*"));
    }
}
