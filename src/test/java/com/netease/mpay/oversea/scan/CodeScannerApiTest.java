/*
 * Drives the QR scanning flow from the game's activity through CodeScannerApi and the
 * QrScannerActivity screens it starts, against a local MockWebServer. The server answers by
 * looking the request path up in routes, records every confirm post body, and each callback
 * appends a short word to heard, so the tests assert on what reached the game and in what order.
 * setUp points the static Consts at the server and clears static state before each test; scan()
 * then starts a scanner, and await() polls the main looper while network work runs on other
 * threads.
 */
package com.netease.mpay.oversea.scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

// The game's activity hands QR texts to CodeScannerApi; a local server answers config, scan and confirm.
@RunWith(RobolectricTestRunner.class)
public class CodeScannerApiTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, started on a free
     * port in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> routes = new HashMap<>(); // path -> "status body"
    private final List<String> body = new ArrayList<>();         // bodies of the confirm posts
    private final List<String> heard = new ArrayList<>();
    private final ScannerCallback callback = new ScannerCallback() {
        public void onScannerCancel() { heard.add("cancel"); }
        public void onScannerLoginSuccess(String data) { heard.add("login " + data); }
        public void onScannerNeedPay(String data) { heard.add("pay " + data); }
    };
    private final PayConfirmCallback payCallback = new PayConfirmCallback() {
        public void onSuccess() { heard.add("paid"); }
        public void onFailure() { heard.add("pay failed"); }
    };
    private Activity game;
    private ShadowActivity.IntentForResult started; // the confirm screen the scanner started
    private CodeScannerApi api;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The query string is cut off, so a call such as "/config?app_id=g1&..." still
                // finds the "/config" route.
                String path = request.getPath().split("\\?")[0];
                // Bodies are recorded before the route lookup, so posts to "/confirm/fail" or to
                // an unknown confirm path are kept as well.
                if (path.startsWith("/confirm")) body.add(request.getBody().readUtf8());
                String route = routes.get(path);
                if (route == null) return new MockResponse().setResponseCode(404);
                // A route is a three-digit status, a space, then the body: "400 {\"code\":1}"
                // gives status 400 and body {"code":1}.
                return new MockResponse().setResponseCode(Integer.parseInt(route.substring(0, 3))).setBody(route.substring(4));
            }
        });
        // Port 0 lets the system pick a free port; binding to loopback matches the
        // scan_domain_regex set below.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Consts fields are static, so every test rewrites them; clearing the pending pay code and
        // URL keeps a pay started by an earlier test from carrying over.
        Consts.API_PREFIX = "http://127.0.0.1:" + server.getPort();
        Consts.QRCODE_UUID = null;
        Consts.CONFIRM_PAY_URL = null;
        // ScannerApp is a shared instance and would otherwise keep state from the previous test.
        ScannerApp.getInstance().reset();
        routes.put("/config", "200 {\"config\":{\"scan_domain_regex\":\"^http://127.0.0.1:\"}}");
        routes.put("/confirm", "200 {}");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The channels, game id g1, udid1 and EN come back as the config query parameters checked
        // in loginCodeConfirmed, and EN selects the English texts the tests compare against.
        api = new CodeScannerApi(game, "login_ch", "app_ch", "g1", "udid1", MpayConfig.GameLanguage.EN);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Relies on setUp having set API_PREFIX to this test's server.
     */
    private String url(String path) {
        return Consts.API_PREFIX + path;
    }

    /**
     * Per the tests: status 1 is a valid code and status 2 an expired one; type 1 is a login code
     * and type 2 a pay code; webTokenPersist 0 hides the remember row, 1 shows it unchecked and 2
     * shows it checked. confirmPath becomes the confirm_url the later confirm post goes to.
     */
    private void scanAnswers(String path, int status, int type, int webTokenPersist, String confirmPath) {
        routes.put(path, "200 {\"qrcode\":{\"uuid\":\"q1\",\"status\":" + status + ",\"data\":{\"type\":" + type
                + "}},\"confirm_url\":\"" + url(confirmPath) + "\",\"app_data\":{\"name\":\"Middle-earth\",\"web_token_persist\":"
                + webTokenPersist + "}}");
    }

    private QrScannerActivity scan(String qrText, ScannerOptions options) throws Exception {
        // handlerQrCode has the game start the scanner for result; that started intent is consumed
        // here and used to build the scanner activity itself.
        api.handlerQrCode(qrText, "u1", "s1", new HashMap<String, String>(), callback, options);
        return Robolectric.buildActivity(QrScannerActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds, because
     * replies arrive on other threads and are posted to the main thread; the final assert fails
     * the test on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    // waits for an alert, returns its message after pressing its button
    private static String alertOk() throws InterruptedException {
        // The null check comes first because no dialog may have been shown yet in this test.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted, so callbacks such as "cancel" are in heard when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    // opens the confirm screen for a login code; the scanner waits for its result
    private QrScannerActivity[] openConfirm(int webTokenPersist) throws Exception {
        // A valid login code whose confirm goes to the "/confirm" route.
        scanAnswers("/scan", 1, 1, webTokenPersist, "/confirm");
        QrScannerActivity scanner = scan(url("/scan"), null);
        // The scanner fetches config and the scan answer before it starts the confirm screen; peek
        // does not consume the intent, so the next line can still take it.
        await(() -> shadowOf(scanner).peekNextStartedActivityForResult() != null);
        started = shadowOf(scanner).getNextStartedActivityForResult();
        // The confirm screen is requested with request code 2.
        assertEquals(2, started.requestCode);
        // The confirm screen is a second QrScannerActivity built from the intent the scanner
        // started.
        QrScannerActivity confirm = Robolectric.buildActivity(QrScannerActivity.class, started.intent).setup().get();
        TextView tip = confirm.findViewById(R.id.netease_mpay_oversea__codescanner_confirm_tip);
        // The app_data name from the scan answer, "Middle-earth", is placed into the tip text.
        assertEquals("Log in to Middle-earth on this device?", tip.getText().toString());
        return new QrScannerActivity[]{scanner, confirm};
    }

    private void finishConfirm(QrScannerActivity scanner, QrScannerActivity confirm) {
        assertTrue(confirm.isFinishing());
        // Activities built separately do not pass results to each other, so the confirm screen's
        // result code and intent are handed to the scanner by hand; the scanner must then finish.
        shadowOf(scanner).receiveResult(started.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void loginCodeConfirmed() throws Exception {
        // webTokenPersist 2 shows the remember row already checked.
        QrScannerActivity[] screens = openConfirm(2);
        View row = screens[1].findViewById(R.id.netease_mpay_oversea__codescanner_agree_layout);
        ToggleButton remember = screens[1].findViewById(R.id.netease_mpay_oversea__codescanner_agree_checkbox);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertTrue(remember.isChecked());
        screens[1].findViewById(R.id.netease_mpay_oversea__codescanner_confirm_positive).performClick();
        // The positive click posts to the confirm route, and the screen finishes only after that
        // reply arrives.
        await(screens[1]::isFinishing);
        finishConfirm(screens[0], screens[1]);
        // The login data passed to the callback is the qrcode's data object, here {"type":1}.
        assertEquals(List.of("login {\"type\":1}"), heard);

        // takeRequest returns requests in arrival order, so the first one is the config fetch.
        String config = server.takeRequest().getPath();
        assertTrue(config, config.startsWith("/config?") && config.contains("app_id=g1") && config.contains("lang=en")
                && config.contains("ci=udid1") && config.contains("login_channel=login_ch") && config.contains("app_channel=app_ch"));
        String confirm = body.get(0);
        // The checked toggle sends is_remember=1; "user_id%22%3A%22u1" is the URL-encoded form of
        // user_id":"u1 inside a JSON value.
        assertTrue(confirm, confirm.contains("uuid=q1") && confirm.contains("is_remember=1") && confirm.contains("user_id%22%3A%22u1"));
    }

    @Test
    public void loginCodeCancelled() throws Exception {
        // With webTokenPersist 0 the remember row is hidden.
        QrScannerActivity[] screens = openConfirm(0);
        assertEquals(View.GONE, screens[1].findViewById(R.id.netease_mpay_oversea__codescanner_agree_layout).getVisibility());
        screens[1].findViewById(R.id.netease_mpay_oversea__codescanner_confirm_negative).performClick();
        finishConfirm(screens[0], screens[1]);
        assertEquals(List.of("cancel"), heard);
        // Cancelling sends no confirm post at all.
        assertTrue(body.isEmpty());
    }

    @Test
    public void loginCodeBack() throws Exception {
        // With webTokenPersist 1 the row is shown but left unchecked.
        QrScannerActivity[] screens = openConfirm(1);
        assertEquals(View.VISIBLE, screens[1].findViewById(R.id.netease_mpay_oversea__codescanner_agree_layout).getVisibility());
        assertFalse(((ToggleButton) screens[1].findViewById(R.id.netease_mpay_oversea__codescanner_agree_checkbox)).isChecked());
        ArrayList<View> back = new ArrayList<>(); // the title bar's back button shows its word
        // The back button is found by its English text "Back", which relies on the EN language
        // given in setUp.
        screens[1].findViewById(R.id.netease_mpay_oversea__codescanner_titlebar).findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        finishConfirm(screens[0], screens[1]);
        assertEquals(List.of("cancel"), heard);

        heard.clear();
        // "not a code" makes the scanner show an alert of its own; pressing back there also
        // reports cancel and finishes it.
        QrScannerActivity scanner = scan("not a code", null); // back on the scanner's own alert
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        scanner.onBackPressed();
        assertEquals(List.of("cancel"), heard);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void payCode() throws Exception {
        // A pay code opens no confirm screen: the scanner reports the need to pay with data
        // {"type":2} and finishes.
        scanAnswers("/scan", 1, 2, 0, "/confirm");
        QrScannerActivity scanner = scan(url("/scan"), null);
        await(() -> !heard.isEmpty());
        assertEquals(List.of("pay {\"type\":2}"), heard);
        assertTrue(scanner.isFinishing());

        // confirmPay posts to the confirm_url kept from the scan; SUCCESS is sent as status "1"
        // next to uuid q1.
        api.confirmPay(PayStatus.SUCCESS, new HashMap<String, String>(), payCallback);
        await(() -> heard.size() == 2);
        assertEquals("paid", heard.get(1));
        assertTrue(body.get(0), body.get(0).contains("uuid=q1") && body.get(0).contains("status%22%3A%221"));
    }

    @Test
    public void payConfirmFailures() throws Exception {
        // Nothing has been scanned yet, so confirmPay fails at once without a request, which is
        // why no await is needed.
        api.confirmPay(PayStatus.SUCCESS, new HashMap<String, String>(), payCallback);
        assertEquals(List.of("pay failed"), heard);

        routes.put("/confirm/fail", "400 {\"code\":1,\"msg\":\"order not found\"}");
        routes.put("/confirm/expired", "400 {\"code\":1301,\"msg\":\"expired\"}");
        scanAnswers("/scan", 1, 2, 0, "/confirm/fail");
        // The pay code's confirm_url now points at the route answering 400 with code 1.
        scan(url("/scan"), null);
        await(() -> heard.size() == 2);
        // An ordinary error code from the server is reported as "pay failed".
        api.confirmPay(PayStatus.FAILURE, new HashMap<String, String>(), payCallback);
        await(() -> heard.size() == 3);
        assertEquals("pay failed", heard.get(2));

        // a code the server no longer takes ends the pending pay
        Consts.CONFIRM_PAY_URL = url("/confirm/expired");
        // Setting CONFIRM_PAY_URL directly shows confirmPay posts to that static URL; the 400
        // answer with code 1301 is reported as "paid" and clears QRCODE_UUID.
        api.confirmPay(PayStatus.SUCCESS, new HashMap<String, String>(), payCallback);
        await(() -> heard.size() == 4);
        assertEquals("paid", heard.get(3));
        assertNull(Consts.QRCODE_UUID);
    }

    @Test
    public void otherCodes() throws Exception {
        final List<String> external = new ArrayList<>();
        ScannerOptions options = new ScannerOptions();
        // With this callback set, a code outside scan_domain_regex is handed to the game unchanged
        // instead of being rejected.
        options.scannerExtQrCodeCallback = new ScannerOptions.ScannerExtQrCodeCallback() {
            public void onFetchQrCode(String qrCode) { external.add(qrCode); }
        };
        QrScannerActivity scanner = scan("https://elsewhere.example/x", options);
        await(() -> !external.isEmpty());
        assertEquals(List.of("https://elsewhere.example/x"), external);
        assertTrue(scanner.isFinishing());
        assertTrue(heard.isEmpty());

        // Without options the same foreign code ends in the invalid-code alert and a cancel.
        scanner = scan("https://elsewhere.example/x", null);
        assertEquals("This QR code is not valid.", alertOk());
        assertEquals(List.of("cancel"), heard);
        assertTrue(scanner.isFinishing());

        // Status 2 in the scan answer brings up the expired-code alert.
        scanAnswers("/scan", 2, 1, 0, "/confirm");
        scanner = scan(url("/scan"), null);
        assertEquals("This QR code has expired. Please refresh it and scan again.", alertOk());
        assertEquals(List.of("cancel", "cancel"), heard);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void serverAndNetworkErrors() throws Exception {
        // A failing config answer shows the server's own msg text in the alert.
        routes.put("/config", "500 {\"code\":7,\"msg\":\"server busy\"}");
        QrScannerActivity scanner = scan(url("/scan"), null);
        assertEquals("server busy", alertOk());
        assertEquals(List.of("cancel"), heard);
        assertTrue(scanner.isFinishing());

        routes.put("/config", "200 {\"config\":{\"scan_domain_regex\":\"^http://127.0.0.1:\"}}");
        int closedPort;
        // Opening and closing a socket leaves a free port where nothing listens, so the connect is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // The URL matches scan_domain_regex, so the scanner tries it and reports a network error
        // instead of an invalid code.
        scanner = scan("http://127.0.0.1:" + closedPort + "/scan", null);
        assertEquals("Network error. Please try again.", alertOk());
        assertEquals(List.of("cancel", "cancel"), heard);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void configFetchedWithNothingToRun() throws Exception {
        // Calling ScannerApp with no code and no options still fetches config, then ends in a
        // cancel.
        ScannerApp.getInstance().call(game, callback, null, null);
        await(() -> !heard.isEmpty());
        assertEquals(List.of("cancel"), heard);
    }

    @Test
    public void argumentChecks() {
        String[] messages = new String[3];
        // Each argument check throws before any activity starts, so each message is caught and
        // compared in order.
        try { api.handlerQrCode("x", "u1", "s1", new HashMap<String, String>(), null); } catch (Exception e) { messages[0] = e.getMessage(); }
        try { api.handlerQrCode("x", null, "s1", new HashMap<String, String>(), callback); } catch (Exception e) { messages[1] = e.getMessage(); }
        try { api.handlerQrCode("x", "u1", null, new HashMap<String, String>(), callback); } catch (Exception e) { messages[2] = e.getMessage(); }
        assertArrayEquals(new String[]{"Error!!! The ScannerCallback is null!", "Error!!! The uid is null",
                "Error!!! The session is null"}, messages);
        // None of the three failed calls started the scanner.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }
}
