/*
 * Drives the gmbridge channel of the SDK manager from a running Client activity and checks what
 * each command leaves behind. Every test sends JSON through gm, which tags it with channel
 * gmbridge. The checks read settings stored in GmSettings, messages the SDK hands back to the game
 * (collected in calls), the GMWebviewActivity intent the client starts, the URL and JavaScript of
 * that page's WebView, and log lines. A page starts only after ntOpenGMPage is followed by a token
 * answer, and openPage keeps that order.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.netease.lotr.Client;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SdkgmbridgeTest {
    // the ngwebview channel, absent from the build: records what reaches it
    static class NgWebview extends SdkBase {
        /**
         * Each JSON string passed to extendFunc, in arrival order; pageMessages later keeps only
         * the entries not tagged gmbridge.
         */
        final List<String> got = new ArrayList<>();
        /**
         * No context is passed to SdkBase; this channel is never initialised, only put by hand
         * into the manager's instance map.
         */
        NgWebview() { super(null); }
        @Override public void extendFunc(String json) { got.add(json); }
        /**
         * The remaining overrides do nothing or return empty strings; getChannel's "ngwebview"
         * matches the key the instance is stored under.
         */
        public void init(OnFinishInitListener l) {}
        public void login() {}
        public void logout() {}
        public String getLoginUid() { return ""; }
        public String getLoginSession() { return ""; }
        public void upLoadUserInfo() {}
        public void openManager() {}
        public void checkOrder(OrderInfo o) {}
        public String getChannel() { return "ngwebview"; }
        public String getSDKVersion() { return ""; }
        protected String getUniSDKVersion() { return ""; }
    }

    private Client client;
    private GamerInterface sdk;
    /**
     * Every JSON the SDK sends out to the game, in order; JUnit builds a new test instance per
     * test, so the list starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void start() {
        // The set-up Client is the activity whose started intents are read to find the gm page.
        client = Robolectric.buildActivity(Client.class).setup().get();
        sdk = SdkMgr.getInst();
        // Catches the SDK's outgoing messages, such as the genToken request and onWebClose.
        sdk.setExtendFuncListener(calls::add);
    }

    private void gm(String json) throws Exception {
        // The channel tag routes the command to gmbridge; messagesToLibraryAndModules shows that
        // the same command tagged with another channel leaves GmSettings unchanged.
        sdk.ntExtendFunc(new JSONObject(json).put("channel", "gmbridge").toString());
    }

    // ntOpenGMPage and the token answer: the page the client then starts
    private ActivityController<GMWebviewActivity> openPage(String open) throws Exception {
        gm(open);
        gm("{\"methodId\":\"ntSetGenTokenResponse\",\"response\":\"tok1\"}");
        // The token answer is what makes the client start the page, so the intent is read only
        // after it; openAndCloseGMPage checks that none exists before.
        Intent page = shadowOf(client).getNextStartedActivity();
        return Robolectric.buildActivity(GMWebviewActivity.class, page).setup();
    }

    private static ShadowWebView web(GMWebviewActivity page) {
        // Takes the WebView as the first child of the content view, so this helper only works
        // while the page adds its WebView there first.
        return shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static List<String> logs(String tag) {
        // Keeps only the messages, in the order ShadowLog recorded them for that tag.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void setUp() throws Exception {
        // One ntSetGMProp carries several props at once; the asserts show that
        // cutout_mode_short_edges 1 also sets CUTOUT_BLACK_BORDER to 1.
        gm("{\"methodId\":\"ntSetGMProp\",\"orientation\":1,\"cutout_mode_short_edges\":1,\"webview_background_color\":\"#102030\","
                + "\"useragent_extend\":\"lotr/1\",\"language\":\"de\"}");
        assertEquals(1, GmSettings.ORIENTATION);
        assertEquals(1, GmSettings.CUTOUT_MODE_SHORT_EDGES);
        assertEquals(1, GmSettings.CUTOUT_BLACK_BORDER);
        assertEquals("#102030", GmSettings.WEBVIEW_BACKGROUND_COLOR);
        assertEquals("lotr/1", GmSettings.USERAGENT_EXTEND);
        assertEquals("de", GmSettings.LANGUAGE);
        gm("{\"methodId\":\"ntSetRoleId\",\"roleId\":\"role7\"}");
        assertEquals("role7", GmSettings.ROLE_ID);

        // Precedence of the language: setLanguage without a language takes the SDK's LANGUAGE_CODE
        // prop (ja) over the de set earlier.
        sdk.setPropStr("LANGUAGE_CODE", "ja");
        gm("{\"methodId\":\"setLanguage\"}");
        assertEquals("ja", GmSettings.LANGUAGE);
        // While LANGUAGE_CODE applies, a language sent through ntSetGMProp (es) does not replace
        // it.
        gm("{\"methodId\":\"ntSetGMProp\",\"language\":\"es\"}");
        assertEquals("ja", GmSettings.LANGUAGE);
        // A language given with setLanguage itself (fr) wins over LANGUAGE_CODE.
        gm("{\"methodId\":\"setLanguage\",\"language\":\"fr\"}");
        assertEquals("fr", GmSettings.LANGUAGE);
        // With LANGUAGE_CODE empty, setLanguage falls back to de and not es, so the es sent while
        // ja applied was not kept either.
        sdk.setPropStr("LANGUAGE_CODE", "");
        gm("{\"methodId\":\"setLanguage\"}");
        assertEquals("de", GmSettings.LANGUAGE);
    }

    @Test
    public void openAndCloseGMPage() throws Exception {
        gm("{\"methodId\":\"ntSetRoleId\",\"roleId\":\"role7\"}");
        gm("{\"methodId\":\"ntOpenGMPage\",\"refer\":\"shop\"}");
        assertEquals(List.of("{\"methodId\":\"genToken\"}"), calls);
        assertNull(shadowOf(client).getNextStartedActivity());

        // The token answer starts the page; its URL carries refer from the open call, the token
        // and the role id set before.
        gm("{\"methodId\":\"ntSetGenTokenResponse\",\"response\":\"tok1\"}");
        ActivityController<GMWebviewActivity> page = Robolectric.buildActivity(GMWebviewActivity.class,
                shadowOf(client).getNextStartedActivity()).setup();
        String url = web(page.get()).getLastLoadedUrl();
        assertTrue(url, url.contains("refer=shop") && url.contains("token=tok1") && url.contains("roleid=role7"));
        // Finish, then destroy: the onWebClose the game receives is the second entry in calls,
        // after genToken.
        page.get().finish();
        page.destroy();
        assertEquals("{\"methodId\":\"onWebClose\"}", calls.get(1));

        page = openPage("{\"methodId\":\"ntOpenGMPage\",\"refer\":\"faq\"}");
        // ntDestroy from the game finishes a page that is still open.
        gm("{\"methodId\":\"ntDestroy\"}");
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void pageMessages() throws Exception {
        ActivityController<GMWebviewActivity> page = openPage("{\"methodId\":\"ntOpenGMPage\",\"refer\":\"shop\"}");
        ShadowWebView web = web(page.get());
        // the page's JS registers its callbacks
        Object js = web.getJavascriptInterface("gmbridge");
        // call is looked up by reflection; each call ties a method name or id to a JS callback
        // name: getUserTicket to onTicket, id 7 to onRole.
        java.lang.reflect.Method call = js.getClass().getMethod("call", String.class, String.class, String.class);
        call.setAccessible(true);
        call.invoke(js, "getUserTicket", "1", "onTicket");
        call.invoke(js, "getRoleInfo", "7", "onRole");

        // gmbridge_call_js goes to the page's gmsdk object, with params quoted as a JS string.
        gm("{\"methodId\":\"gmbridge_call_js\",\"params\":\"p1\"}");
        assertEquals("gmsdk.gmbridge_call_js(\"p1\")", web.getLastEvaluatedJavascript());
        gm("{\"methodId\":\"getUserTicketRes4gm\",\"result\":\"ticket\"}");
        assertEquals("onTicket(\"ticket\")", web.getLastEvaluatedJavascript());
        // gmbridgeRes finds its callback by method 7, the id given with getRoleInfo.
        gm("{\"methodId\":\"gmbridgeRes\",\"result\":\"r7\",\"method\":\"7\"}");
        assertEquals("onRole(\"r7\")", web.getLastEvaluatedJavascript());
        String toWeb = "{\"methodId\":\"NGWebViewCallbackToWeb\",\"callback_id\":\"7\",\"channel\":\"gmbridge\"}";
        sdk.ntExtendFunc(toWeb);
        // NGWebViewCallbackToWeb finds the callback by callback_id and passes the whole message
        // JSON, quoted, to onRole.
        assertEquals("onRole(" + JSONObject.quote(toWeb) + ")", web.getLastEvaluatedJavascript());

        gm("{\"methodId\":\"ntDestroy\"}");
        page.destroy();
        gm("{\"methodId\":\"gmbridge_call_js\",\"params\":\"p2\"}");
        // With the page gone, gmbridge_call_js no longer reaches JavaScript; IPCBridgeManager logs
        // it instead, with its params.
        assertTrue(logs("IPCBridgeManager").get(0).contains("\"params\":\"p2\""));

        NgWebview ngwebview = new NgWebview();
        ((SdkBase) sdk).getSdkInstMap().put("ngwebview", ngwebview);
        // With an ngwebview channel in the instance map and ngwebviewParam in the open call, page
        // traffic goes through that channel.
        openPage("{\"methodId\":\"ntOpenGMPage\",\"refer\":\"shop\",\"ngwebviewParam\":\"{}\"}");
        gm("{\"methodId\":\"gmbridgeRes\",\"result\":\"r7\",\"method\":\"7\"}");
        gm("{\"methodId\":\"ntDestroy\"}");
        List<String> forNgwebview = new ArrayList<>();
        for (String json : ngwebview.got) {
            JSONObject msg = new JSONObject(json);
            if (!"gmbridge".equals(msg.optString("channel"))) forNgwebview.add(msg.getString("methodId") + " " + msg.optString("channel"));
        }
        // gmbridgeRes is forwarded as gmbridgeResByNgWebview tagged ngwebview, and ntDestroy sends
        // NGWebViewClose with no channel.
        assertEquals(List.of("gmbridgeResByNgWebview ngwebview", "NGWebViewClose "), forNgwebview);
    }

    @Test
    public void messagesToLibraryAndModules() throws Exception {
        // Each command is checked by the log line its handler writes: ntReceiveMessage logs "send
        // reply1", ntSetFloatBtnVisible logs under GmBridge, and ModuleBaseReInit makes
        // ModulesManager log reInit.
        gm("{\"methodId\":\"ntReceiveMessage\",\"message\":\"reply1\"}");
        assertEquals(List.of("send reply1"), logs("IPCBridgeManager"));
        gm("{\"methodId\":\"ntSetFloatBtnVisible\",\"visible\":true}");
        assertEquals(List.of("setFloatBtnVisible true"), logs("GmBridge"));
        gm("{\"methodId\":\"ModuleBaseReInit\"}");
        assertTrue(logs("ModulesManager").contains("reInit"));

        gm("{\"methodId\":\"ntSetRoleId\",\"roleId\":\"role7\"}");
        // The same command tagged with channel other never reaches gmbridge, so ROLE_ID stays
        // role7.
        sdk.ntExtendFunc("{\"channel\":\"other\",\"methodId\":\"ntSetRoleId\",\"roleId\":\"role8\"}");
        assertEquals("role7", GmSettings.ROLE_ID);
    }
}
