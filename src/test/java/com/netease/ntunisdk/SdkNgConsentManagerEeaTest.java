package com.netease.ntunisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.netease.lotr.Client;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Runs in its own surefire execution (pom.xml, profile eea-lookup): geo.vendor.example, the EEA look-up host the
// channel fixes, is this machine there, served by the test over HTTPS with a certificate put in that run's trust store.
@RunWith(RobolectricTestRunner.class)
public class SdkNgConsentManagerEeaTest {
    /**
     * The subject alternative name makes TLS host checks for geo.vendor.example accept this
     * certificate; it is static so the trust store and both tests share one key pair.
     */
    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("geo.vendor.example").build();
    private final MockWebServer geo = new MockWebServer();
    private final MockWebServer cfg = new MockWebServer();
    /**
     * Copy-on-write because the SDK may call the listener from another thread while answer()
     * iterates.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @After
    public void stop() throws Exception {
        // Both servers are shut down after each test, so port 443 is free when the next test
        // starts geo.
        geo.shutdown();
        cfg.shutdown();
    }

    // before MockWebServer's first client reads the trust store
    @BeforeClass
    public static void trustGeo() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty store holding only the geo certificate. Writing it
        // replaces the file at the trustStore path, and both system properties must be set, or
        // toCharArray throws on a null password.
        trust.load(null, null);
        trust.setCertificateEntry("geo", CERT.certificate());
        try (OutputStream out = new FileOutputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trust.store(out, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
    }

    private JSONObject answer(String methodId) throws Exception {
        // Scans newest first, so it returns the last answer with this methodId, or null when there
        // is none.
        for (int i = seen.size() - 1; i >= 0; i--) {
            JSONObject json = new JSONObject(seen.get(i));
            if (methodId.equals(json.optString("methodId"))) return json;
        }
        return null;
    }

    private void waitForAnswer(String methodId) throws Exception {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds, since
        // network answers arrive from other threads; the assert fails if nothing came.
        for (int i = 0; i < 500 && answer(methodId) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(answer(methodId));
    }

    @Test
    public void consentAtStartAsksGeoThenConfig() throws Exception {
        // geo serves TLS with CERT; false means no tunnel proxy.
        geo.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        geo.start(InetAddress.getByName("127.0.0.1"), 443);
        // This config lists DE and FR.
        cfg.enqueue(new MockResponse().setBody("{\"country_interval\":{\"DE\":30,\"FR\":30},"
                + "\"h5_url\":\"https://cmp.example/consent\",\"effective_time\":3600}"));
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        GamerInterface sdk = SdkMgr.getInst();
        sdk.setExtendFuncListener(seen::add);
        sdk.setPropStr("NT_CMP_REQUEST_BASEURL", cfg.url("").toString().replaceAll("/$", ""));
        geo.enqueue(new MockResponse().setBody("{\"code\":\"DE\"}")); // the geo server waits for its answer till now

        waitForAnswer("cmpNotInEEA");
        // DE is listed in the config, so the result is false, the prop is "0" and the dialog is
        // started for a result with the config's h5_url plus a query string.
        assertFalse(answer("cmpNotInEEA").getBoolean("result"));
        assertEquals("0", sdk.getPropStr("NT_CMP_NOT_IN_EEA"));
        Intent dialog = shadowOf(client).getNextStartedActivityForResult().intent;
        assertEquals(CmpDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getStringExtra("h5_url").startsWith("https://cmp.example/consent?lang=EN&runtime_env=android"));
        // geo was asked at /v2, and the config at cmp.cfg with a data query.
        assertEquals("/v2", geo.takeRequest().getPath());
        assertTrue(cfg.takeRequest().getPath().startsWith("/api/other/file/cmp.cfg?data="));

        // the game asks again from a country the config does not list: not in the EEA
        seen.clear();
        cfg.enqueue(new MockResponse().setBody("{\"country_interval\":{\"DE\":30},\"h5_url\":\"https://cmp.example/consent\"}"));
        geo.enqueue(new MockResponse().setBody("{\"code\":\"US\"}"));
        // A new initCmp runs both look-ups again and is answered with respCode 0 and the country
        // US, and no dialog is started.
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"initCmp\"}");
        waitForAnswer("initCmp");
        assertTrue(answer("cmpNotInEEA").getBoolean("result"));
        assertEquals(0, answer("initCmp").getInt("respCode"));
        assertEquals("US", answer("initCmp").getString("country"));
        assertEquals("1", sdk.getPropStr("NT_CMP_NOT_IN_EEA"));
        assertNull(shadowOf(client).getNextStartedActivityForResult());
    }

    @Test
    public void initAnsweredOnceWhateverTheAnswers() throws Exception {
        geo.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        geo.start(InetAddress.getByName("127.0.0.1"), 443);
        // The config server answers 502 with an HTML body, and the start-time init answers
        // respCode 10000.
        cfg.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"));
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        GamerInterface sdk = SdkMgr.getInst();
        sdk.setExtendFuncListener(seen::add);
        sdk.setPropStr("NT_CMP_REQUEST_BASEURL", cfg.url("").toString().replaceAll("/$", ""));
        geo.enqueue(new MockResponse().setBody("{\"code\":\"DE\"}"));
        waitForAnswer("initCmp"); // the config server's error page
        assertEquals(10000, answer("initCmp").getInt("respCode"));

        seen.clear();
        // A failing geo look-up gives the same 10000.
        geo.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"));
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"initCmp\"}");
        waitForAnswer("initCmp");
        assertEquals(10000, answer("initCmp").getInt("respCode"));

        // a config that lists no country, then read from the cache: init is answered from it too
        seen.clear();
        // An open time 1 ms after the epoch puts the last opening far in the past; this config has
        // effective_time but no country_interval.
        NgConsentManagerSPUtil.setParam(client, "last_cmp_open_time", 1L);
        cfg.enqueue(new MockResponse().setBody("{\"effective_time\":3600}"));
        geo.enqueue(new MockResponse().setBody("{\"code\":\"DE\"}"));
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"initCmp\"}");
        waitForAnswer("initCmp");
        seen.clear();
        // With an empty base URL there is no config server, so the config comes from the cache the
        // previous round saved, and init still answers respCode 0.
        sdk.setPropStr("NT_CMP_REQUEST_BASEURL", "");
        geo.enqueue(new MockResponse().setBody("{\"code\":\"DE\"}"));
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"initCmp\"}");
        waitForAnswer("initCmp");
        assertEquals(0, answer("initCmp").getInt("respCode"));

        // the cached config says the dialog is due again: init is answered when it closes, not before
        seen.clear();
        sdk.setPropStr("NT_CMP_REQUEST_BASEURL", "");
        // The cached config is saved now with 3600 effective time and lists DE, while the last
        // opening is old, so the dialog is due; cmpNotInEEA is answered but initCmp is held back
        // while the dialog is open.
        NgConsentManagerSPUtil.setParam(client, "last_cmp_open_time", 1L);
        NgConsentManagerSPUtil.setParam(client, "last_cmp_cfg_time", System.currentTimeMillis());
        NgConsentManagerSPUtil.setParam(client, "last_cmp_cfg_effective_time", 3600L);
        NgConsentManagerSPUtil.setParam(client, "last_cmp_cfg_country_map", "{\"DE\":30}");
        geo.enqueue(new MockResponse().setBody("{\"code\":\"DE\"}"));
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"initCmp\"}");
        waitForAnswer("cmpNotInEEA");
        assertNotNull(shadowOf(client).getNextStartedActivityForResult());
        assertNull(answer("initCmp"));
    }
}
