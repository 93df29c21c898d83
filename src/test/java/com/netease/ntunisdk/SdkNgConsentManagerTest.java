/*
 * Runs the consent channel's dialog flow under Robolectric, playing both the game and the page
 * scripts. ntExtendFunc makes Client start CmpDialogActivity for a result, and page calls go in
 * through the UniCmpBridge interface of the Activity's WebView. The result handed back to Client
 * is followed by the answers the game reads. MockWebServer supplies the content for the native
 * screen shown when the page fails, and props such as NT_CMP_CONSENT_VENDOR_LIST hold the chosen
 * consent. Further tests cover consent queries, the start-time init without network, the player
 * version check and the full-screen page.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.lotr.Client;
import com.netease.lotr.R;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ModelAdapterUtil;
import com.netease.ntunisdk.webview.CmpWebViewBridge;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

// The test is the game (SdkMgr's listeners and ntExtendFunc) and, for the consent pages, the page (its JS bridge).
@RunWith(RobolectricTestRunner.class)
public class SdkNgConsentManagerTest {
    /**
     * Content the native screen shows: a title, text with Cookie Policy inside a span plus a URL,
     * two selection items and two vendors; one test strips the span to get text without that
     * markup.
     */
    private static final String CONTENT = "{\"popup\":{\"home\":{\"title\":\"Your privacy\",\"content\":"
            + "\"We use cookies, see our <span>Cookie Policy</span> at https://privacy.example/cookies.\"},"
            + "\"custom\":{\"selectionItem\":[{\"id\":\"1\"},{\"id\":\"2\"}]}},\"vendor\":{\"v1\":{},\"v2\":{}}}";
    private final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write because the listener may be called from another thread while answer()
     * iterates.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private Client client;
    private GamerInterface sdk;
    /**
     * Kept from openDialog so closeDialog hands the result back for the matching request.
     */
    private Intent dialogRequest;

    @Before
    public void start() throws Exception {
        server.start();
        client = Robolectric.buildActivity(Client.class).setup().get();
        sdk = SdkMgr.getInst();
        sdk.setExtendFuncListener(seen::add);
        // Without its trailing slash, the server's root URL becomes the base that content requests
        // such as cmp.json go to.
        sdk.setPropStr("NT_CMP_REQUEST_BASEURL", server.url("").toString().replaceAll("/$", ""));
    }

    @After
    public void stop() throws Exception { server.shutdown(); }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // About five seconds at most: 500 rounds of idling the main looper and sleeping 10 ms,
        // then the condition must hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    // the last answer to the game with this methodId
    private JSONObject answer(String methodId) throws Exception {
        // Newest first, so repeated calls with one methodId yield the latest answer; null when
        // none came.
        for (int i = seen.size() - 1; i >= 0; i--) {
            JSONObject json = new JSONObject(seen.get(i));
            if (methodId.equals(json.optString("methodId"))) return json;
        }
        return null;
    }

    private CmpDialogActivity openDialog() {
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"openCmpConsentToolView\"}");
        // getNextStartedActivityForResult gives null if Client started nothing, and reading
        // .intent then throws NullPointerException.
        dialogRequest = shadowOf(client).getNextStartedActivityForResult().intent;
        // Robolectric only records the start, so the dialog is built from the recorded intent.
        return Robolectric.buildActivity(CmpDialogActivity.class, dialogRequest).setup().get();
    }

    private void closeDialog(Activity dialog) {
        assertTrue(dialog.isFinishing());
        // The dialog must already have finished itself; its result code and intent are delivered
        // to Client as the system would, and tests check the game's answers only after this.
        shadowOf(client).receiveResult(dialogRequest, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    private static void page(Activity activity, String jsMethod, String json) {
        // The object registered under "UniCmpBridge" on the page's WebView is called as the page
        // script would call it, and idle() then runs whatever it posted.
        View webView = activity.findViewById(R.id.uni_p_content_webview);
        ((CmpWebViewBridge) shadowOf((android.webkit.WebView) webView).getJavascriptInterface("UniCmpBridge")).postMessage(jsMethod, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String consent(String enabledPurposes, String enabledVendors) {
        // Every consent event is type 4 with purposes 1,2,5 and vendors v1,v2,v3 available; only
        // the enabled ones vary.
        return "{\"event\":4,\"allPurposes\":\"1,2,5\",\"enabledPurposes\":\"" + enabledPurposes
                + "\",\"allVendors\":\"v1,v2,v3\",\"enabledVendors\":\"" + enabledVendors + "\"}";
    }

    @Test
    public void consentAtStartWithoutNetwork() throws Exception {
        // the EEA look-up host does not resolve here: the channel's init takes the network-error path
        waitFor(() -> ShadowLog.getLogsForTag("UniSDK Base").stream().anyMatch(l -> l.msg.contains("\"respMsg\":\"network error\"")));
        // The answers are checked in the "UniSDK Base" log lines: not in the EEA with result true,
        // and init answered with respCode 10000.
        String answers = ShadowLog.getLogsForTag("UniSDK Base").toString();
        assertTrue(answers.contains("ngconsentmanager extendFuncCall {\"methodId\":\"cmpNotInEEA\",\"channel\":\"ngconsentmanager\",\"result\":true,\"respCode\":0"));
        assertTrue(answers.contains("ngconsentmanager extendFuncCall {\"methodId\":\"initCmp\",\"channel\":\"ngconsentmanager\",\"respCode\":10000"));
        assertEquals("1", sdk.getPropStr("NT_CMP_NOT_IN_EEA"));
        // Outside the EEA no dialog is started.
        assertNull(shadowOf(client).getNextStartedActivity());
    }

    @Test
    public void dialogWebPage() throws Exception {
        CmpDialogActivity dialog = openDialog();
        assertTrue(dialogRequest.getStringExtra("h5_url").contains("&runtime_env=android&data="));
        page(dialog, "client_log", "{\"step\":\"ngconsentmanager_page\",\"raw_info\":\"shown\"}");
        assertTrue(ShadowLog.getLogsForTag("UniSDK Base").stream().anyMatch(l -> l.msg.equals(
                "clientLog ngconsentmanager: null {\"step\":\"ngconsentmanager_page\",\"raw_info\":\"shown\"}")));
        // openInnerWebView starts the full-screen page for a result with the webUrl extra, and
        // openBrowser starts an ACTION_VIEW intent for that URL.
        page(dialog, "openInnerWebView", "{\"webUrl\":\"https://privacy.example/vendors\"}");
        Intent inner = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(CmpFullscreenActivity.class.getName(), inner.getComponent().getClassName());
        assertEquals("https://privacy.example/vendors", inner.getStringExtra("webUrl"));
        page(dialog, "openBrowser", "{\"webUrl\":\"https://privacy.example/cookies\"}");
        Intent browser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://privacy.example/cookies", browser.getDataString());

        // Enabling v1 and v3 is expected to give the vendor prop "s660,s7"; the all-purpose prop
        // takes allPurposes "1,2,5".
        page(dialog, "cmpOnUpdateConsent", consent("1,2", "v1,v3"));
        closeDialog(dialog);
        assertEquals(4, answer("cmpOnButtonClicked").getInt("event"));
        assertEquals(0, answer("openCmpConsentToolView").getInt("respCode"));
        assertEquals("s660,s7", sdk.getPropStr("NT_CMP_CONSENT_VENDOR_LIST"));
        assertEquals("1,2,5", sdk.getPropStr("NT_CMP_ALL_PURPOSE_LIST"));
    }

    @Test
    public void nativeFallbackAcceptsAll() throws Exception {
        // The content is queued before opening, then fetched from cmp.json with a data query once
        // the page fails.
        server.enqueue(new MockResponse().setBody(CONTENT));
        CmpDialogActivity dialog = openDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the page does not load: onPageError
        TextView title = dialog.findViewById(R.id.cmp_title);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Your privacy", title.getText().toString());
        assertTrue(server.takeRequest().getPath().startsWith("/api/other/file/cmp.json?data="));
        // The native layout is shown and the WebView hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linearLayout2).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.uni_p_content_webview).getVisibility());
        // Accept gives event 1 and sets the consent and all-vendor props to the two vendors of
        // CONTENT.
        dialog.findViewById(R.id.accept_button).performClick();
        closeDialog(dialog);
        assertEquals(1, answer("cmpOnButtonClicked").getInt("event"));
        assertEquals("1,2,1,3,4,7", sdk.getPropStr("NT_CMP_CONSENT_PURPOSE_LIST"));
        assertEquals("s660,s26", sdk.getPropStr("NT_CMP_CONSENT_VENDOR_LIST"));
        assertEquals("s660,s26", sdk.getPropStr("NT_CMP_ALL_VENDOR_LIST"));
    }

    @Test
    public void nativeFallbackTextWhenServerFails() throws Exception {
        // The connection drops, so built-in text is used: the title "We value your privacy" and
        // content that still mentions Cookie Policy.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        CmpDialogActivity dialog = openDialog();
        // The page reports its error directly instead of waiting for the load timeout.
        page(dialog, "onPageError", "{}");
        TextView content = dialog.findViewById(R.id.cmp_content);
        waitFor(() -> content.getText().length() > 0);
        assertEquals("We value your privacy", ((TextView) dialog.findViewById(R.id.cmp_title)).getText().toString());
        assertTrue(content.getText().toString().contains("Cookie Policy"));
        // Reject gives event 2 and an empty vendor list.
        dialog.findViewById(R.id.reject_button).performClick();
        closeDialog(dialog);
        assertEquals(2, answer("cmpOnButtonClicked").getInt("event"));
        assertEquals("", sdk.getPropStr("NT_CMP_CONSENT_VENDOR_LIST"));
    }

    @Test
    public void nativeTextFromErrorPageOrContentWithoutLink() throws Exception {
        // A 502 with an HTML body also leads to the built-in title, not the HTML.
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"));
        CmpDialogActivity dialog = openDialog();
        page(dialog, "onPageError", "{}");
        TextView title = dialog.findViewById(R.id.cmp_title);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("We value your privacy", title.getText().toString());

        // Content without the span still supplies its own title, so missing link markup alone does
        // not fall back to the built-in text.
        server.enqueue(new MockResponse().setBody(CONTENT.replace("<span>Cookie Policy</span>", "Cookie Policy")));
        dialog = openDialog();
        page(dialog, "onPageError", "{}");
        TextView title2 = dialog.findViewById(R.id.cmp_title);
        waitFor(() -> title2.getText().length() > 0);
        assertEquals("Your privacy", title2.getText().toString());
    }

    @Test
    public void reopenSettingsRejectsAll() throws Exception {
        CmpDialogActivity dialog = openDialog();
        page(dialog, "cmpOnUpdateConsent", consent("1,2", "v1,v2"));
        closeDialog(dialog);
        // Only answers from the reopened dialog are checked below.
        seen.clear();

        server.enqueue(new MockResponse().setBody(CONTENT));
        dialog = openDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView title = dialog.findViewById(R.id.cmp_title);
        waitFor(() -> title.getText().length() > 0);
        // Rejecting on the native screen empties the purpose list, while the all-vendor list stays
        // "s660,s26".
        dialog.findViewById(R.id.reject_button).performClick();
        closeDialog(dialog);
        assertEquals(0, answer("openCmpConsentToolView").getInt("respCode"));
        assertEquals(2, answer("cmpOnButtonClicked").getInt("event"));
        assertEquals("", sdk.getPropStr("NT_CMP_CONSENT_PURPOSE_LIST"));
        assertEquals("s660,s26", sdk.getPropStr("NT_CMP_ALL_VENDOR_LIST"));
    }

    @Test
    public void queryConsent() throws Exception {
        CmpDialogActivity dialog = openDialog();
        page(dialog, "cmpOnUpdateConsent", consent("2,5", "v3"));
        // Queries are answered before ntExtendFunc returns, since no idle or wait comes between.
        // Purpose 5 and vendor v3 were enabled and answer "1"; purpose 1 and v1 were not and
        // answer "0".
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"hasPurposeConsent\",\"purpose\":\"5\"}");
        assertEquals("1", answer("hasPurposeConsent").getString("result"));
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"hasPurposeConsent\",\"purpose\":\"1\"}");
        assertEquals("0", answer("hasPurposeConsent").getString("result"));
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"hasVendorConsent\",\"vendor\":\"v3\"}");
        assertEquals("1", answer("hasVendorConsent").getString("result"));
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"hasVendorConsent\",\"vendor\":\"v1\"}");
        assertEquals("0", answer("hasVendorConsent").getString("result"));
        // An unknown method is answered under its own methodId with respCode 10001.
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"noSuchMethod\"}");
        assertEquals(10001, answer("noSuchMethod").getInt("respCode"));
    }

    @Test
    public void consentOfWholeIdsOnly() throws Exception {
        // "10,11" contains "1" and "v12" contains "v1" as text, yet both queries answer "0".
        page(openDialog(), "cmpOnUpdateConsent", consent("10,11", "v12"));
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"hasPurposeConsent\",\"purpose\":\"1\"}");
        assertEquals("0", answer("hasPurposeConsent").getString("result"));
        sdk.ntExtendFunc("{\"channel\":\"ngconsentmanager\",\"methodId\":\"hasVendorConsent\",\"vendor\":\"v1\"}");
        assertEquals("0", answer("hasVendorConsent").getString("result"));
    }

    // the web view's player check (player version below 3.5.17 on Android 12): versions compare by their numbers
    @Test
    public void playerVersionsComparedAsNumbers() {
        ShadowSystemProperties.override("ro.build.version.release", "12");
        ShadowSystemProperties.override("nemud.player_version", "3.5.9");
        // init() reads the properties again each time. "3.10.0" sorts before "3.5.9" as text, but
        // 10 is above 5 as a number, so only 3.5.9 counts as a problem version.
        ModelAdapterUtil.init();
        assertTrue(ModelAdapterUtil.isProblemVersion());
        ShadowSystemProperties.override("nemud.player_version", "3.10.0");
        ModelAdapterUtil.init();
        assertFalse(ModelAdapterUtil.isProblemVersion());
        // Properties are reset and init() runs again, so ModelAdapterUtil goes back to the real
        // values for later tests.
        ShadowSystemProperties.reset();
        ModelAdapterUtil.init();
    }

    @Test
    public void fullscreenPage() throws Exception {
        CmpDialogActivity dialog = openDialog();
        // Right after opening, the latest dialog is the spinner shown while the page loads.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        page(dialog, "openInnerWebView", "{\"webUrl\":\"https://privacy.example/vendors\"}");
        Intent inner = shadowOf(dialog).getNextStartedActivityForResult().intent;
        CmpFullscreenActivity full = Robolectric.buildActivity(CmpFullscreenActivity.class, inner).setup().get();
        int[] back = new int[2]; // the page's own back button is laid below the action bar, not under it
        full.findViewById(R.id.ntunisdk_scanner_toolbar_back).getLocationInWindow(back);
        // The back button's window y must be at least the action bar height.
        assertTrue(back[1] >= full.getActionBar().getHeight());
        WebView web = dialog.findViewById(R.id.uni_p_content_webview); // the dialog's page ends loading under it
        // Finishing the dialog's own page hides the spinner while the full-screen page is still
        // open.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertFalse(spinner.isShowing());
        assertEquals("https://privacy.example/vendors",
                shadowOf((android.webkit.WebView) full.findViewById(R.id.uni_p_content_webview)).getLastLoadedUrl());
        // getTitle from the page sets the toolbar title.
        page(full, "getTitle", "{\"title\":\"Our partners\"}");
        assertEquals("Our partners", ((TextView) full.findViewById(R.id.ntunisdk_scanner_toolbar_title)).getText().toString());
        // A consent from the full-screen page finishes it. Its result is handed to the dialog,
        // then the dialog is closed, and enabling v2 gives "s26".
        page(full, "cmpOnUpdateConsent", consent("5", "v2"));
        assertTrue(full.isFinishing());
        shadowOf(dialog).receiveResult(inner, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        closeDialog(dialog);
        assertEquals("s26", sdk.getPropStr("NT_CMP_CONSENT_VENDOR_LIST"));

        // a page that does not load closes the full-screen page
        full = Robolectric.buildActivity(CmpFullscreenActivity.class, inner).setup().get();
        // A second full-screen page with the same intent receives no page call and finishes itself
        // within three seconds of idle time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(full.isFinishing());
    }
}
