/*
 * Exercises the cclive plug-in that Client starts, watching what it sends to the engine through
 * the shared EngineCalls record. One part drives a CCPlayer through live and on-demand playback
 * and checks each native callback, tagged with the player's handle. Another runs a local WebSocket
 * chat server plus a MockWebServer serving its address list, sends commands through controlMsg and
 * reads replies with fetchMsg. @Before resets both the call record and the ZenviVex shared
 * instance so no connection state crosses tests.
 */
package com.netease.neox;

import static org.junit.Assert.*;

import com.ZenviVex.ZenviVex;
import com.netease.lotr.Client;

import engine.EngineCalls;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PluginCCLiveTest {
    @Before
    public void clear() throws Exception {
        // EngineCalls is shared across tests, so named() would otherwise see calls left by an
        // earlier test.
        EngineCalls.clear();
        // The field is not reachable otherwise, so reflection opens it before it is cleared.
        Field controller = ZenviVex.class.getDeclaredField("mController");
        controller.setAccessible(true);
        controller.set(ZenviVex.shareInstance(), null); // a new start: no connection, address or retry left by another test
    }

    @Test
    public void livePlayer() {
        // The controller is kept so the test can pause and resume Client later.
        ActivityController<Client> ctl = Robolectric.buildActivity(Client.class).setup();
        PluginCCLive cc = (PluginCCLive) ctl.get().getPlugin("cclive");
        CCPlayer player = cc.createCCPlayer();
        // Every native callback below carries this handle, 7, as its first argument.
        player.setHandle(7);
        player.playLive("rtmp://live.example/room/1");
        assertEquals(List.of("nativeOnError(7)"), EngineCalls.named("nativeOnError")); // not logged in

        // Login, user info, extra info and free flow are all set before the second playLive; free
        // flow comes back as nativeOnFreeFlow(7, true).
        player.login("game", "frodo@mail.example", "token");
        player.setUserInfo(42, "device-1");
        player.setExtraInfo("class-1");
        player.enableFreeFlow(true);
        player.playLive("rtmp://live.example/room/1");
        assertEquals(List.of("nativeOnGetVbrList(7, standard, [standard, high, ultra])"), EngineCalls.named("nativeOnGetVbrList"));
        // The query text includes the start of the stat's JSON, so only a report for this url is
        // counted.
        assertEquals(1, EngineCalls.named("nativeOnReportStat(7, {\"url\":\"rtmp://live.example/room/1\"").size());
        assertEquals(List.of("nativeOnFreeFlow(7, true)"), EngineCalls.named("nativeOnFreeFlow"));
        assertEquals(List.of("nativeOnBufferingUpdate(7, 100)"), EngineCalls.named("nativeOnBufferingUpdate"));
        assertEquals(List.of("nativeOnVideoReady(7, 1280, 720)"), EngineCalls.named("nativeOnVideoReady"));
        assertTrue(player.isVideoReady());
        player.setVolume(0.5f);
        player.pause();
        player.resume();
        // Switching the rate to "high" sends a second rate list with "high" as the current entry.
        player.setVbr("high");
        assertEquals("nativeOnGetVbrList(7, high, [standard, high, ultra])", EngineCalls.named("nativeOnGetVbrList").get(1));
        assertTrue(player.needUpdateExternal());
        // Pausing the activity stops the player from asking for external updates.
        ctl.pause();
        assertFalse(player.needUpdateExternal());
        ctl.resume();
        assertTrue(player.needUpdateExternal()); // a frame again once the display resumed

        player.stop();
        // Cleared so the on-demand checks below see no calls from the live run.
        EngineCalls.clear();
        // A loop count of 2 means reaching the end once starts a second pass rather than
        // completing.
        player.setLoopCount(2);
        player.setPlayRate(1.5f);
        player.playVOD("file:///sdcard/intro.mp4");
        assertEquals(60000, player.getDuration());
        // Seeking to 60000, the whole duration, completes the seek and starts the second loop, so
        // no completion is reported yet.
        player.seekTo(60000);
        assertEquals(List.of("nativeOnSeekComplete(7)"), EngineCalls.named("nativeOnSeekComplete"));
        assertTrue(EngineCalls.named("nativeOnVideoComplete").isEmpty()); // the second loop starts
        // The second seek to the end finishes the last loop and reports completion once.
        player.seekTo(60000);
        assertEquals(List.of("nativeOnVideoComplete(7)"), EngineCalls.named("nativeOnVideoComplete"));

        player.stop();
        // In raw-data mode decoded frames are passed to the engine through nativeOnBufferUpdate.
        player.setDecodeRawData(true);
        player.playVOD("file:///sdcard/intro.mp4");
        assertEquals(List.of("nativeOnBufferUpdate(7, 1280)"), EngineCalls.named("nativeOnBufferUpdate"));

        cc.destroyCCPlayer(player);
        // Destroying the player releases its texture, leaving name 0.
        assertEquals(0, player.getTextureName());
        EngineCalls.clear();
        // After destroy the player no longer has a handle, so its error callback sends nothing to
        // the engine.
        player.onError(null, 1, 0);
        assertTrue(EngineCalls.named("nativeOnError").isEmpty()); // no handle any more
    }

    @Test
    public void rawFrameBeforeTheHandle() {
        ActivityController<Client> ctl = Robolectric.buildActivity(Client.class).setup();
        CCPlayer player = ((PluginCCLive) ctl.get().getPlugin("cclive")).createCCPlayer();
        player.setDecodeRawData(true);
        player.playVOD("file:///sdcard/intro.mp4"); // the first frame comes before the engine's handle
        // The handle is set only after the first frame has gone by.
        player.setHandle(7);
        ctl.pause();
        // Pause then resume brings the next frame; only that one is reported, with handle 7, and
        // the earlier frame adds no entry.
        ctl.resume(); // the next frame
        assertEquals(List.of("nativeOnBufferUpdate(7, 1280)"), EngineCalls.named("nativeOnBufferUpdate"));
        assertEquals(List.of("nativeOnVideoReady(7, 1280, 720)"), EngineCalls.named("nativeOnVideoReady"));
    }

    /**
     * Polls fetchMsg up to 100 times, collecting every batch, and returns once needle appears
     * anywhere in the collected text; fetchMsg may give null when nothing is queued. Each round
     * sleeps 100 ms for socket threads, then advances the main looper by 100 ms so delayed posts
     * such as reconnects run. It fails after about ten seconds.
     */
    private static List<String> fetchUntil(PluginCCLive cc, String needle) throws InterruptedException {
        List<String> got = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            String[] msgs = cc.fetchMsg();
            if (msgs != null) got.addAll(List.of(msgs));
            if (got.toString().contains(needle)) return got;
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the engine's time goes on (reconnect delays)
        }
        fail("no " + needle + " in " + got);
        return got;
    }

    /**
     * The caller passes a thread-safe list, because onMessage runs on the server's own thread
     * while the test reads it.
     */
    private static WebSocketServer chatServer(List<String> received) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {}
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            public void onError(WebSocket conn, Exception ex) {}
            public void onStart() { started.countDown(); }
            public void onMessage(WebSocket conn, String message) {
                received.add(message);
                // Pulls out the cmd value; a message without one stays unchanged and matches none
                // of the checks below.
                String cmd = message.replaceAll(".*\"cmd\":\"(\\w+)\".*", "$1");
                // regist and unsub are acknowledged with code OK, and sub is answered with one
                // chat message, "hello".
                if (cmd.equals("regist") || cmd.equals("unsub")) conn.send("{\"cmd\":\"" + cmd + "\",\"code\":\"OK\"}");
                if (cmd.equals("sub")) conn.send("{\"cmd\":\"msg\",\"text\":\"hello\"}");
            }
        };
        ws.start();
        // Waits until the server is listening, so its port can be read and connections accepted.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        return ws;
    }

    /**
     * Every request gets the same body, a list of host:port lines the plug-in connects to.
     */
    private static MockWebServer addressList(String list) throws Exception {
        MockWebServer http = new MockWebServer();
        http.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(list);
            }
        });
        http.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        return http;
    }

    @Test
    public void chatMessages() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        WebSocketServer ws = chatServer(received);
        MockWebServer http = addressList("127.0.0.1:" + ws.getPort() + "\n");
        try {
            PluginCCLive cc = (PluginCCLive) Robolectric.buildActivity(Client.class).setup().get().getPlugin("cclive");
            // Text that is not JSON is refused with -1, while config-http is accepted with 0.
            assertEquals(-1, cc.controlMsg("not json", 1));
            assertEquals(0, cc.controlMsg("{\"cmd\":\"config-http\",\"address\":\"" + http.url("/list") + "\"}", 0));
            // The numbers 1 and 2 come back as context: this regist reaches the server as
            // {"context":1,"version":"1","cmd":"regist","data":{"uid":"u1"}}, with info renamed to
            // data.
            cc.controlMsg("{\"cmd\":\"regist\",\"info\":{\"uid\":\"u1\"}}", 1);
            cc.controlMsg("{\"cmd\":\"sub\",\"groups\":[\"world\"]}", 2);
            List<String> msgs = fetchUntil(cc, "hello");
            assertEquals("{\"cmd\":\"regist\",\"code\":\"OK\"}", msgs.get(0));
            assertTrue(received.contains("{\"context\":1,\"version\":\"1\",\"cmd\":\"regist\",\"data\":{\"uid\":\"u1\"}}"));
            assertTrue(received.toString().contains("\"cmd\":\"sub\",\"data\":{\"groups\":[\"world\"]}"));

            // close unsubscribes the subscribed groups first, then reports DISCONNECT without
            // trying to reconnect.
            cc.controlMsg("{\"cmd\":\"close\"}", 3);
            msgs = fetchUntil(cc, "DISCONNECT");
            assertTrue(received.toString().contains("\"cmd\":\"unsub\",\"data\":{\"groups\":[\"world\"]}"));
            assertFalse(msgs.toString().contains("RECONNECT"));

            // A sub after close connects again on its own.
            cc.controlMsg("{\"cmd\":\"sub\",\"groups\":[\"guild\"]}", 4);
            fetchUntil(cc, "hello");
            // A server-side close with code 1001 is reported as DISCONNECT with that code and
            // reason, then followed by RECONNECT.
            for (WebSocket conn : ws.getConnections()) conn.close(1001, "going away");
            msgs = fetchUntil(cc, "RECONNECT");
            assertTrue(msgs.get(0).contains("\"cmd\":\"notify\",\"code\":\"DISCONNECT\",\"reason\":\"code 1001, reason going away\""));
        } finally {
            http.shutdown();
            ws.stop();
        }
    }

    @Test
    public void reconnectTakesTheNextAddress() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        WebSocketServer ws = chatServer(received);
        int closed;
        // The socket is closed again at once, leaving a port where the connect will be refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        // The refused port comes first, the chat server second.
        MockWebServer http = addressList("127.0.0.1:" + closed + "\n127.0.0.1:" + ws.getPort() + "\n");
        try {
            PluginCCLive cc = (PluginCCLive) Robolectric.buildActivity(Client.class).setup().get().getPlugin("cclive");
            cc.controlMsg("{\"cmd\":\"config-http\",\"address\":\"" + http.url("/list") + "\"}", 0);
            cc.controlMsg("{\"cmd\":\"regist\",\"info\":{\"uid\":\"u2\"}}", 1);
            List<String> msgs = fetchUntil(cc, "\"cmd\":\"regist\",\"code\":\"OK\"");
            // The failed first address yields CONNECT_ERROR, and the next address is tried instead
            // of giving up with CONNECT_FAIL.
            assertTrue(msgs.get(0).contains("CONNECT_ERROR")); // the closed port first
            assertFalse(msgs.toString().contains("CONNECT_FAIL"));
        } finally {
            http.shutdown();
            ws.stop();
        }
    }

    @Test
    public void liveData() throws Exception {
        PluginCCLive cc = (PluginCCLive) Robolectric.buildActivity(Client.class).setup().get().getPlugin("cclive");
        // JSON live data is accepted with 0, and fetchLiveData returns the same fields.
        assertEquals(0, cc.controlLiveData("{\"room\":1001,\"type\":\"viewers\"}"));
        JSONObject data = new JSONObject(cc.fetchLiveData());
        assertEquals(1001, data.getInt("room"));
        assertEquals("viewers", data.getString("type"));
        // Text that is not JSON is refused with -1.
        assertEquals(-1, cc.controlLiveData("room 1001"));
    }
}
