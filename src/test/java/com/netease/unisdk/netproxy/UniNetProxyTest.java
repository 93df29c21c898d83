/*
 * Sends HTTP requests through UniNetProxy and plays the game's part. Each request is expected to
 * leave the SDK as one UniNetProxyRequest message, which the listener set in start records in
 * sent. The test answers by calling UniNetProxy.response with headers carrying the request's
 * x-rpc-id and a Base64 body. Results reach cb, which records code, headers and body and counts
 * down answered.
 */
package com.netease.unisdk.netproxy;

import static org.junit.Assert.*;

import android.util.Base64;

import com.netease.lotr.Client;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// HTTP through the game: the net-proxy channel starts with Client; the test answers in the game's place.
@RunWith(RobolectricTestRunner.class)
public class UniNetProxyTest {
    private final List<JSONObject> sent = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    /**
     * Released by the first result only; timeoutsAndBadRequests waits on it for the timeout
     * answer.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    private final NetProxyCallback cb = (code, headers, body) -> {
        results.add(code + " " + headers + " " + body);
        answered.countDown();
    };

    @Before
    public void start() {
        Robolectric.buildActivity(Client.class).setup();
        // Fails at once when Client's start did not put netproxy in the manager's instance map.
        assertTrue(((SdkBase) SdkMgr.getInst()).getSdkInstMap().containsKey("netproxy"));
        SdkMgr.getInst().setExtendFuncListener(json -> {
            // A message that is not valid JSON fails the test here instead of being skipped.
            try { sent.add(new JSONObject(json)); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /**
     * Base64.DEFAULT wraps lines only for long input, so these short bodies stay on one line.
     */
    private static String b64(String s) { return Base64.encodeToString(s.getBytes(), Base64.DEFAULT); }

    /**
     * The game's answer: x-rpc-id ties it to a request, and the body travels Base64-coded.
     */
    private static String answer(String rpcId, String body) throws Exception {
        return new JSONObject().put("headers", new JSONObject().put("x-rpc-id", rpcId).put("Content-Type", "text/plain"))
                .put("response_body", b64(body)).toString();
    }

    @Test
    public void getAndPostThroughTheGame() throws Exception {
        UniNetProxy.httpGet("https://api.example:8443/v1/items?id=7&lang=en", "{\"Accept\":\"text/plain\"}", cb);
        JSONObject msg = sent.get(0);
        assertEquals("UniNetProxyRequest", msg.getString("methodId"));
        JSONObject req = msg.getJSONObject("requestData");
        assertEquals("/v1/items", req.getString("uri"));
        assertEquals("api.example:8443", req.getString("host"));
        assertEquals("https", req.getString("protocol"));
        assertEquals("{\"id\":\"7\",\"lang\":\"en\"}", req.getJSONObject("querystring").toString());
        assertEquals("GET", req.getString("method"));
        assertEquals("text/plain", req.getJSONObject("headers").getString("Accept"));
        assertFalse(req.has("post_body"));
        String getId = req.getJSONObject("headers").getString("x-rpc-id");

        // A POST sends its body Base64-coded in post_body and gets its own rpc id.
        UniNetProxy.httpPost("http://api.example/v1/buy", "{\"item\":\"ring\"}", cb);
        JSONObject post = sent.get(1).getJSONObject("requestData");
        assertEquals("POST", post.getString("method"));
        assertEquals("api.example", post.getString("host"));
        assertEquals("{\"item\":\"ring\"}", new String(Base64.decode(post.getString("post_body"), Base64.DEFAULT), "UTF-8"));
        String postId = post.getJSONObject("headers").getString("x-rpc-id");
        assertNotEquals(getId, postId);

        // Answers are matched by id, not by order: the POST answered first is delivered first, and
        // a second answer for the same id is dropped. Both results have code 0, and org.json
        // prints "/" in the headers as "\/".
        UniNetProxy.response(answer(postId, "bought"));
        UniNetProxy.response(answer(getId, "items"));
        UniNetProxy.response(answer(getId, "again"));   // answered once only
        assertEquals(List.of("0 {\"x-rpc-id\":\"" + postId + "\",\"Content-Type\":\"text\\/plain\"} bought",
                "0 {\"x-rpc-id\":\"" + getId + "\",\"Content-Type\":\"text\\/plain\"} items"), results);
    }

    @Test
    public void queryValuesWithEqualsOrEmpty() throws Exception {
        // A query value is split at its first '=' only, so ab== stays whole, and tag= gives an
        // empty string; keys keep their order in the URL.
        UniNetProxy.httpGet("https://api.example/v1?sig=ab==&tag=&id=7", null, cb);
        assertEquals("{\"sig\":\"ab==\",\"tag\":\"\",\"id\":\"7\"}",
                sent.get(0).getJSONObject("requestData").getJSONObject("querystring").toString());
    }

    @Test
    public void timeoutsAndBadRequests() throws Exception {
        // After 100 ms the request is answered with code 3 and null headers and body; the answer
        // that arrives 200 ms later is dropped.
        UniNetProxy.httpGet("https://api.example/slow", null, 100, cb);
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        String id = sent.get(0).getJSONObject("requestData").getJSONObject("headers").getString("x-rpc-id");
        Thread.sleep(200);                              // the timer drops the request right after answering 3
        UniNetProxy.response(answer(id, "late"));
        assertEquals(List.of("3 null null"), results);

        // A URL that cannot be parsed is answered at once with code 2 and nothing sent; an empty
        // URL, or a null callback, neither sends nor answers, as the counts show.
        UniNetProxy.httpPost("no url", null, "x", cb);
        assertEquals("2 null null", results.get(1));
        UniNetProxy.httpGet("", cb);
        UniNetProxy.httpGet("https://api.example/", null);
        assertEquals(1, sent.size());
        assertEquals(2, results.size());
    }
}
