/*
 * Connects a GM web-page bridge to the SdkBase plugin lifecycle. init builds one GmBridge whose
 * token requests and web-close events go back out as JSON through extendFuncCall, and exit
 * destroys it. extendFunc drops messages addressed to another channel and dispatches the rest on
 * methodId: some fill static GmSettings fields, one opens the page, others relay results to the
 * page. Relays choose a route from GmSettings.NGWEBVIEW_PARAM, which the last ntOpenGMPage set. If
 * it is set they go to the ngwebview channel; otherwise they go to the current GMWebviewActivity,
 * or to the IPC manager when there is none. Three language fields record which source set the
 * language, so a later source does not override an explicit one.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.ITokenRequest;
import com.netease.unisdk.gmbridge5.IWebCloseListener;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.aidl.IPCBridgeManager;
import com.netease.unisdk.gmbridge5.data.I18nManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin for the "gmbridge" channel; login, logout, checkOrder and upLoadUserInfo do nothing, and
 * the uid and session getters return null.
 */
public class Sdkgmbridge extends SdkBase{
    private static final String TAG = "UniSDK gm_bridge";
    private final static String SDK_VERSION = "6.0.0";
    private final static String CHANNEL = "gmbridge";

    /**
     * Built by init and set back to null by exit; the lifecycle hooks check it for null before
     * forwarding.
     */
    private GmBridge mGmBridge;

    public Sdkgmbridge(Context appContext) {
        super(appContext);
        // Sets both inner-mode flags to 1 on construction, so they are already in the property
        // store before init runs.
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public void init(final OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init...");
        // Only the first init after construction or exit creates the bridge and its listeners; a
        // repeated init keeps them but still runs preGMStrings and finishInit.
        if (mGmBridge == null) {
            UniSdkUtils.d(TAG, "mGmBridge is null");
            mGmBridge = new GmBridge(myCtx);
            mGmBridge.setDebug(UniSdkUtils.isDebug);

            // When the bridge asks for a token, this emits {"methodId":"genToken"}; the answer
            // arrives through extendFunc's ntSetGenTokenResponse branch, which passes it to
            // setGenTokenResponse.
            mGmBridge.setTokenRequest(new ITokenRequest() {
                @Override
                public void doRequest() {
                    UniSdkUtils.d(TAG, "call TokenRequest");
                    JSONObject paramsjson = new JSONObject();
                    // put with a non-null key and a string value does not throw, so the empty
                    // catch does not drop a real error here.
                    try {
                        paramsjson.put("methodId", "genToken");
                    } catch (JSONException e) {
                    }
                    extendFuncCall(paramsjson.toString());
                }
            });

            // Reports the web page closing as a {"methodId":"onWebClose"} message through the same
            // extendFuncCall path as token requests.
            mGmBridge.setWebCloseListener(new IWebCloseListener() {
                @Override
                public void onWebClose() {
                    UniSdkUtils.d(TAG, "call onWebClose");
                    JSONObject paramsjson = new JSONObject();
                    try {
                        paramsjson.put("methodId", "onWebClose");
                    } catch (JSONException e) {
                    }
                    extendFuncCall(paramsjson.toString());
                }
            });
        }

        // Runs on every init, even when the bridge already existed, and init then reports code 0
        // with no failure path.
        I18nManager.preGMStrings(myCtx);
        listener.finishInit(0);
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void openManager() {

    }

    @Override
    public void login() {
    }

    @Override
    public void ntSetFloatBtnVisible(boolean bVisible) {
        super.ntSetFloatBtnVisible(bVisible);
    }

    @Override
    public void logout() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void exit() {
        UniSdkUtils.d(TAG, "exit");
        if (mGmBridge != null) {
            mGmBridge.destroy();
            mGmBridge = null;
        }
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void sdkOnResume() {
        if (mGmBridge != null) {
            mGmBridge.sdkOnResume();
        }
    }

    @Override
    public void sdkOnPause() {
        if (mGmBridge != null) {
            mGmBridge.sdkOnPause();
        }
    }

    @Override
    protected void doSepcialConfigVal(JSONObject jmessage){
        doConfigVal(jmessage, "GM_SCHEME_PFEFIX");
    }

    /**
     * Last code applied from LANGUAGE_CODE or from an explicit setLanguage; while it is non-empty,
     * ntSetGMProp no longer changes the language.
     */
    private String newLanguageCode;
    /**
     * Set only by setLanguage with a non-empty language and never cleared; once set, ntOpenGMPage
     * stops reapplying LANGUAGE_CODE.
     */
    private String newExtendLanguageCode;
    /**
     * Language from ntSetGMProp, kept as the last fallback for a setLanguage call that has no
     * language and no LANGUAGE_CODE.
     */
    private String oldLanguageCode;
    @Override
    public void extendFunc(String message){
        UniSdkUtils.d(TAG, "extendFunc : " + message);
        try {
            JSONObject jmessage = new JSONObject(message);
            // getString throws when methodId is missing; the catch at the end logs it and the
            // message is ignored.
            String methodId = jmessage.getString("methodId");
            UniSdkUtils.d(TAG, "extendFunc:" + methodId);

            // optString returns "" when the key is absent, so messages with no channel are handled
            // here, as are those whose channel equals "gmbridge" ignoring case.
            String channel = jmessage.optString("channel");
            if(!TextUtils.isEmpty(channel) && !getChannel().equalsIgnoreCase(channel)) {
                // message addressed to another channel
                return;
            }
            if("ntSetGMProp".equals(methodId)) {
                initGmBridgeProp(jmessage);
            } else if ("ntSetRoleId".equals(methodId)) {
                String roleId = jmessage.optString("roleId");
                mGmBridge.setRoleId(roleId);
            } else if ("ntOpenGMPage".equals(methodId)) {
                // Reapplies the global LANGUAGE_CODE on each open unless setLanguage gave an
                // explicit code. Example: LANGUAGE_CODE "en", then setLanguage "fr", means later
                // opens keep "fr".
                if (!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("LANGUAGE_CODE")) && TextUtils.isEmpty(newExtendLanguageCode)) {
                    newLanguageCode = SdkMgr.getInst().getPropStr("LANGUAGE_CODE");
                    mGmBridge.setLanguage(SdkMgr.getInst().getPropStr("LANGUAGE_CODE"));
                }

                if("1".equals(SdkMgr.getInst().getPropStr("ENABLE_UNISDK_PERMISSION_TIPS"))){
                    GmSettings.ENABLE_UNISDK_PERMISSION_TIPS = 1;
                }

                // CAMERA_PERMISSION changes only when an ngwebview plugin is registered: "1" maps
                // to 1, any other value to 0; otherwise the earlier value stays.
                if (SdkMgr.getInst() != null && ((SdkBase) SdkMgr.getInst()).getSdkInstMap().containsKey("ngwebview")) {
                    String cameraPermission = ((SdkBase) SdkMgr.getInst()).getSdkInstMap().get("ngwebview").getPropStr("CAMERA_PERMISSION");
                    UniSdkUtils.d(TAG, "CAMERA_PERMISSION : " + cameraPermission);
                    GmSettings.CAMERA_PERMISSION = "1".equals(cameraPermission) ? 1 : 0;
                }

                // These three tips are overwritten on every open, so clearing the global property
                // also clears the setting.
                GmSettings.UNISDK_PERMISSION_TIPS = SdkMgr.getInst().getPropStr("UNISDK_GM_PERMISSION_TIPS");
                GmSettings.UNISDK_PERMISSION_TIPS2 = SdkMgr.getInst().getPropStr("UNISDK_GM_PERMISSION_TIPS2");
                GmSettings.UNISDK_GM_PERMISSION_RECORD_TIPS = SdkMgr.getInst().getPropStr("UNISDK_GM_PERMISSION_RECORD_TIPS");

                GmSettings.IS_ENABLE_RTL = SdkMgr.getInst().getPropInt("ENABLE_RTL", 0) == 1;
                GmSettings.USERAGENT_CHANNEL = SdkMgr.getInst().getChannel();
                GmSettings.USERAGENT_UDID = SdkMgr.getInst().getUdid();
                GmSettings.GM_SCHEME_PFEFIX = getPropStr("GM_SCHEME_PFEFIX");

                // -1 means the global property is unset, which keeps the value from ntSetGMProp.
                // Example: ntSetGMProp gives 1 and the property is absent, so it stays 1; a
                // property of 0 overrides it to 0.
                int dont_show_loading_dialog_when_wait_token = SdkMgr.getInst().getPropInt("DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN", -1);
                if (dont_show_loading_dialog_when_wait_token != -1) {
                    GmSettings.DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN = dont_show_loading_dialog_when_wait_token;
                }

                int dont_set_screen_orientation_sensor_when_play_video = SdkMgr.getInst().getPropInt("DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO", -1);
                if (dont_set_screen_orientation_sensor_when_play_video != -1) {
                    GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO = dont_set_screen_orientation_sensor_when_play_video;
                }

                int gm_webview_single_process = SdkMgr.getInst().getPropInt("GM_WEBVIEW_SINGLE_PROCESS", -1);
                if (gm_webview_single_process != -1) {
                    GmSettings.GM_WEBVIEW_SINGLE_PROCESS = gm_webview_single_process;
                }

                // A non-zero SCR_ORIENTATION fills ORIENTATION only while it is still 0, so an
                // orientation from ntSetGMProp wins. A non-numeric value makes parseInt throw, and
                // the open ends in the catch.
                if (Integer.parseInt(getPropStr("SCR_ORIENTATION", "0")) != 0) {
                    if (GmSettings.ORIENTATION == 0) {
                        GmSettings.ORIENTATION = Integer.parseInt(getPropStr("SCR_ORIENTATION", "0"));
                    }
                }

                UniSdkUtils.d(TAG, "ConstProp.SCR_ORIENTATION : " + getPropStr("SCR_ORIENTATION", "0"));

                GmSettings.WEBVIEW_ORBIT_VERSION = SdkMgr.getInst().getSDKVersion("webview_orbit");
                UniSdkUtils.d(TAG, "webview_orbit version : " + SdkMgr.getInst().getSDKVersion("webview_orbit"));

                GmSettings.IS_TURN_OFF_SENSOR = "1".equals(SdkMgr.getInst().getPropStr("TURN_OFF_SENSOR"));

                String refer = jmessage.optString("refer");
                String ngwebviewParam = jmessage.optString("ngwebviewParam");
                // Records whether this open went through ngwebview; the relay branches below and
                // ntDestroy route on this value until the next open.
                if (TextUtils.isEmpty(ngwebviewParam)) {
                    GmSettings.NGWEBVIEW_PARAM = null;
                    mGmBridge.openGMPage(refer);
                } else {
                    GmSettings.NGWEBVIEW_PARAM = ngwebviewParam;
                    mGmBridge.openGMPage(refer, ngwebviewParam);
                }
            } else if ("ntSetGenTokenResponse".equals(methodId)) {
                String response = jmessage.optString("response");
                mGmBridge.setGenTokenResponse(response);
            } else if("ntSetFloatBtnVisible".equals(methodId)) {
                // optBoolean yields false when "visible" is missing, which hides the button.
                boolean visible = jmessage.optBoolean("visible");
                mGmBridge.setFloatBtnVisible(visible);
            } else if ("ntReceiveMessage".equals(methodId)) {
                String imMessage = jmessage.optString("message");
                mGmBridge.receiveMessage(imMessage);
            } else if ("ntDestroy".equals(methodId)) {
                // A page opened through ngwebview is closed by asking that plugin with
                // NGWebViewClose; otherwise the bridge is destroyed, but unlike exit mGmBridge
                // stays assigned.
                if (GmSettings.NGWEBVIEW_PARAM != null) {
                    JSONObject ngJson = new JSONObject();
                    ngJson.put("methodId", "NGWebViewClose");
                    SdkMgr.getInst().ntExtendFunc(ngJson.toString());
                } else {
                    mGmBridge.destroy();
                }
            } else if ("gmbridge_call_js".equals(methodId)) {
                String param = jmessage.optString("params");
                // The forwarded copy gets a new methodId and channel "ngwebview", so if the
                // message comes back through ntExtendFunc this plugin's channel check drops it
                // instead of looping.
                if (GmSettings.NGWEBVIEW_PARAM != null) {
                    jmessage.put("methodId", "gmbridgeCallJSByNgWebview");
                    jmessage.put("channel", "ngwebview");
                    SdkMgr.getInst().ntExtendFunc(jmessage.toString());
                } else {
                    // Without ngwebview, the parameters go to the current activity's fixed JS
                    // function "gmsdk.gmbridge_call_js". If there is no activity, the whole
                    // message goes to the IPC manager, and it is dropped if there is none.
                    GMWebviewActivity webViewActivity = GMWebviewActivity.getInstance();
                    if (webViewActivity != null) {
                        webViewActivity.jsCallback(param, "gmsdk.gmbridge_call_js");
                    } else {
                        IPCBridgeManager ipcManager = mGmBridge.getIPCManager();
                        if (ipcManager != null) {
                            ipcManager.send(jmessage.toString());
                        }
                    }
                }
            } else if ("getUserTicketRes4gm".equals(methodId)) {
                String param = jmessage.optString("result");
                if (GmSettings.NGWEBVIEW_PARAM != null) {
                    jmessage.put("methodId", "getUserTicketRes4gmByNgWebview");
                    jmessage.put("channel", "ngwebview");
                    SdkMgr.getInst().ntExtendFunc(jmessage.toString());
                } else {
                    GMWebviewActivity webViewActivity = GMWebviewActivity.getInstance();
                    if (webViewActivity != null) {
                        // The ticket result reaches the page only if the activity recorded a
                        // callback function name; otherwise it is dropped.
                        if (!TextUtils.isEmpty(GMWebviewActivity.getUserTicketCallbackFunc)) {
                            webViewActivity.jsCallback(param, GMWebviewActivity.getUserTicketCallbackFunc);
                        }
                    } else {
                        IPCBridgeManager ipcManager = mGmBridge.getIPCManager();
                        if (ipcManager != null) {
                            ipcManager.send(jmessage.toString());
                        }
                    }
                }
            }else if("gmbridgeRes".equals(methodId)){
                String param = jmessage.optString("result");
                // "method" holds a callback id that the activity resolves to a JS function name;
                // if the lookup gives an empty name, the result is dropped.
                String callbackId = jmessage.optString("method");
                if (GmSettings.NGWEBVIEW_PARAM != null) {
                    jmessage.put("methodId", "gmbridgeResByNgWebview");
                    jmessage.put("channel", "ngwebview");
                    SdkMgr.getInst().ntExtendFunc(jmessage.toString());
                } else {
                    GMWebviewActivity webViewActivity = GMWebviewActivity.getInstance();
                    if (webViewActivity != null) {
                        String JScallback = webViewActivity.getJScallback(callbackId);
                        if(!TextUtils.isEmpty(JScallback)){
                            webViewActivity.jsCallback(param, JScallback);
                        }
                    } else {
                        IPCBridgeManager ipcManager = mGmBridge.getIPCManager();
                        if (ipcManager != null) {
                            ipcManager.send(jmessage.toString());
                        }
                    }
                }
            }else if ("setLanguage".equals(methodId)) {
                String language = jmessage.optString("language");
                // Precedence is explicit language, then LANGUAGE_CODE, then the ntSetGMProp
                // language. The two fallback branches leave newExtendLanguageCode unchanged, so an
                // earlier explicit choice still blocks ntOpenGMPage from reapplying LANGUAGE_CODE.
                if (!TextUtils.isEmpty(language)) {
                    newExtendLanguageCode = language;
                    newLanguageCode = language;
                    mGmBridge.setLanguage(language);
                } else if (!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("LANGUAGE_CODE"))) {
                    newLanguageCode = SdkMgr.getInst().getPropStr("LANGUAGE_CODE");
                    mGmBridge.setLanguage(SdkMgr.getInst().getPropStr("LANGUAGE_CODE"));
                } else if (!TextUtils.isEmpty(oldLanguageCode)) {
                    mGmBridge.setLanguage(oldLanguageCode);
                }

            }else if("NGWebViewCallbackToWeb".equalsIgnoreCase(methodId)) {
                // Matched ignoring case; only the channel is rewritten and methodId is kept. The
                // activity and IPC routes receive the original message string, not the modified
                // jmessage.
                if (GmSettings.NGWEBVIEW_PARAM != null) {
                    jmessage.put("channel", "ngwebview");
                    SdkMgr.getInst().ntExtendFunc(jmessage.toString());
                } else {
                    GMWebviewActivity webViewActivity = GMWebviewActivity.getInstance();
                    IPCBridgeManager ipcManager = mGmBridge.getIPCManager();
                    if (webViewActivity == null) {
                        if (ipcManager != null) {
                            ipcManager.send(message);
                        }
                    } else {
                        webViewActivity.onJsCallback(jmessage.optString("callback_id"), message);
                    }
                }
            }else if("ModuleBaseReInit".equalsIgnoreCase(methodId)) {
                // Re-initializes the shared ModulesManager with this plugin's context.
                ModulesManager.getInst().reInit(myCtx);
            }
        } catch (Exception e) {
            // Any failure, such as bad JSON, a missing methodId or an unparsable orientation, is
            // logged and the message is dropped with no reply.
            UniSdkUtils.e(TAG, "extendFunc Exception : " + e.getMessage());
        }
    }

    @Override
    public String getLoginUid(){
        return null;
    }

    @Override
    public String getLoginSession(){
        return null;
    }

    private void initGmBridgeProp(JSONObject jmessage) {
        // Every call overwrites all of these settings, and optInt and optString turn missing keys
        // into 0 or "". A partial message therefore resets the omitted ones, except
        // cutout_black_border, which defaults to 1.
        GmSettings.ORIENTATION = jmessage.optInt("orientation");
        GmSettings.THEME_TRANSLUCENT = jmessage.optInt("theme_translucent");
        GmSettings.CUTOUT_MODE_SHORT_EDGES = jmessage.optInt("cutout_mode_short_edges");
        GmSettings.CUTOUT_MARGIN = jmessage.optInt("cutout_margin");
        GmSettings.CUTOUT_BLACK_BORDER = jmessage.optInt("cutout_black_border", 1);
        GmSettings.CUTOUT_BLACK_BORDER_COLOR = jmessage.optString("cutout_black_border_color");
        GmSettings.WEBVIEW_BACKGROUND_COLOR = jmessage.optString("webview_background_color");
        GmSettings.USERAGENT_EXTEND = jmessage.optString("useragent_extend");

        // These three act as defaults: ntOpenGMPage replaces them when the matching global
        // property is set to anything other than -1.
        GmSettings.DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN = jmessage.optInt("dont_show_loading_dialog_when_wait_token");
        GmSettings.DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO = jmessage.optInt("dont_set_screen_orientation_sensor_when_play_video");
        GmSettings.GM_WEBVIEW_SINGLE_PROCESS = jmessage.optInt("gm_webview_single_process");
        GmSettings.GM_SHOW_LOADING = jmessage.optInt("gmShowLoading");
        GmSettings.GM_USE_FONTS = jmessage.optInt("gmUseFonts");
        String language = jmessage.optString("language");
        if (!TextUtils.isEmpty(language)) {
            // The language here applies only while neither LANGUAGE_CODE nor setLanguage has set
            // one; it is also saved as oldLanguageCode for the setLanguage fallback.
            if (TextUtils.isEmpty(newLanguageCode)) {
                oldLanguageCode = language;
                mGmBridge.setLanguage(language);
            }
        }
    }

}
