/*
 * Runs the consent-dialog channel of the SDK: it works out whether the device's country needs a
 * consent dialog, shows one when due, and reports the outcome as JSON messages through
 * extendFuncCall and ntExtendFunc. init, or extendFunc with methodId initCmp, calls autoCheckEEA,
 * which fetches a country code over OkHttp. checkISOpenCmpView then uses cached config in shared
 * preferences, or requestCmpCfg fetches fresh config. When a dialog is due, openCmpView starts
 * CmpDialogActivity for a result, and sdkOnActivityResult records the open time and publishes the
 * consent state and button event. Network callbacks return to the UI thread through runOnUiThread,
 * so myCtx must be an Activity; the IsOpenCmpConsentToolView flag and the lazily built mClient are
 * shared across these steps.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.StrUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkNgConsentManager extends SdkBase {
    private static final String TAG = "SdkNgConsentManager";
    /**
     * Request code passed to startActivityForResult in openCmpView and matched in
     * sdkOnActivityResult, so only the dialog's own result takes the consent path.
     */
    private static final int REQUEST_CMP_DIALOG_ACTIVITY = 22223;
    private static final String VERSION = "1.0.0";
    private static final String CHANNEL = "ngconsentmanager";

    private static final String EEA_COUNTRY = "SK,\n" +
            "MT,\n" +
            "PT,\n" +
            "PL,\n" +
            "HR,\n" +
            "DE,\n" +
            "RO,\n" +
            "ES,\n" +
            "CH,\n" +
            "CY,\n" +
            "SE,\n" +
            "FI,\n" +
            "CZ,\n" +
            "NL,\n" +
            "FR,\n" +
            "HU,\n" +
            "BE,\n" +
            "EE,\n" +
            "IS,\n" +
            "IT,\n" +
            "LT,\n" +
            "BG,\n" +
            "GR,\n" +
            "SI,\n" +
            "GB,\n" +
            "LU,\n" +
            "IE,\n" +
            "DK,\n" +
            "NO,\n" +
            "AT,\n" +
            "LV";

    /**
     * Set by the openCmpConsentToolView method id before the dialog opens. openCmpView sends its
     * inverse as the isInit extra, and sdkOnActivityResult reads it to choose which reply to send,
     * then resets it to false.
     */
    private boolean IsOpenCmpConsentToolView = false;
    public static final String CMP_HOST = "https://cmp.vendor.example";
    /**
     * Created on first use by whichever request runs first, then reused by both the country lookup
     * and the config fetch.
     */
    private OkHttpClient mClient;

    public static final String MODE_HAS_CMP = "FEATURE_HAS_CMP";

    /**
     * Stays empty until init copies LANGUAGE_CODE into it, with "EN" as the fallback; openCmpView
     * sends it as the lang query parameter.
     */
    public static String ntLanguage="";

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    protected String getUniSDKVersion() {
        return VERSION;
    }

    public SdkNgConsentManager(Context ctx) {
        super(ctx);

        // Features are set in the constructor so they are in place before init runs; MODE_HAS_CMP
        // uses the public constant declared above.
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature(MODE_HAS_CMP, true);
    }
    @Override
    public String getSDKVersion() {
        return VERSION;
    }
    @Override
    public void init(OnFinishInitListener listener) {
        // Read first because every dialog URL built later by openCmpView depends on it.
        ntLanguage = SdkMgr.getInst().getPropStr("LANGUAGE_CODE", "EN");

        // Routes CmpDataUtil's log events into saveClientLog as two key/value pairs, step and
        // raw_info.
        CmpDataUtil.setCallback(new ClientLogCallback() {
            @Override
            public void onFinish(JSONObject object) {
                SdkNgConsentManager.this.saveClientLog(null, "step", object.optString("step"), "raw_info", object.optString("raw_info"));
            }
        });

        // Builds the same request shape that extendFunc would receive, so the eventual reply
        // carries methodId initCmp and this channel.
        try {
            JSONObject data = new JSONObject();
            data.put("methodId", "initCmp");
            data.put("channel", CHANNEL);
            autoCheckEEA(data);
        } catch (Exception e) {
            UniSdkUtils.d(TAG, e.getMessage());
        }
        // Init finishes at once with code 0; the geo and config requests are still pending, and
        // their results arrive later as extendFuncCall messages.
        listener.finishInit(0);
    }

    @Override
    public void checkOrder(OrderInfo order) {
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.sdkOnActivityResult(requestCode, resultCode, data);
        UniSdkUtils.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Only the dialog's request code is handled here; any other result reaches just the base
        // class and the log line.
        switch (requestCode) {
            case REQUEST_CMP_DIALOG_ACTIVITY:
                // This timestamp is what checkISOpenCmpView and requestCmpCfg measure the
                // re-prompt interval against, and its mere presence marks that the first-run
                // dialog has already been shown.
                NgConsentManagerSPUtil.setParam(myCtx, "last_cmp_open_time", System.currentTimeMillis());//上次打开弹窗
                // Republishes the consent values from preferences as an in-EEA update, so
                // listeners see the choices saved by the dialog.
                cmpOnUpdateConsentCall(false);
                // An automatic open answers with the initCmp reply and a user-requested open with
                // the openCmpConsentToolView reply; resetting the flag makes the next automatic
                // open count as init again.
                if (!IsOpenCmpConsentToolView){
                    initCmpCallback();
                }else{
                    openCmpConsentToolViewCallback();
                    IsOpenCmpConsentToolView = false;
                }
                // A missing intent leaves "", and a missing extra yields null; neither matches "1"
                // or "0", so both cases fall through to the mEvent branch.
                String result = "";
                if (data != null) {
                    result = data.getStringExtra("isRejectButton");
                }
                JSONObject retData = new JSONObject();
                JSONObject cdpData = new JSONObject();
                try {

                    retData.put("methodId", "cmpOnButtonClicked");
                    retData.put("channel", CHANNEL);
                    ExtendCode.formatResult(retData, ExtendCode.SUCCESS);
                    cdpData.put("page_name", "alert");

                    // cdpData is held by reference, so the button_name added below still appears
                    // when clientLogInfo is serialised.
                    JSONObject clientLogInfo = new JSONObject();
                    clientLogInfo.put("key", "click");
                    clientLogInfo.put("segmentation", cdpData);

                    // Maps the dialog outcome to an event code: "1" gives 2 with reject_all
                    // logged, "0" gives 1 with accept_all logged; otherwise CmpDataUtil.mEvent is
                    // used, and a value of 0 there becomes 3.
                    if ("1".equals(result)) {
                        retData.put("event", 2);
                        cdpData.put("button_name", "reject_all");
                        saveClientLog(null, "step", "ngconsentmanager_click_alert", "raw_info", clientLogInfo.toString());
                    } else if ("0".equals(result)) {
                        retData.put("event", 1);
                        cdpData.put("button_name", "accept_all");
                        saveClientLog(null, "step", "ngconsentmanager_click_alert", "raw_info", clientLogInfo.toString());
                    } else if (CmpDataUtil.mEvent == 0) {
                        retData.put("event", 3);
                    } else {
                        retData.put("event", CmpDataUtil.mEvent);
                    }
                    extendFuncCall(retData.toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                break;
        }
    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc json = " + json);
        try {
            JSONObject data = new JSONObject(json);
            String channel = data.optString("channel");

            // Messages addressed to another channel are dropped without a reply; a blank channel
            // is accepted as addressed here.
            if (!TextUtils.isEmpty(channel) && !getChannel().equalsIgnoreCase(channel)) {
                return;
            }

            String methodId = data.optString("methodId");

            // A missing methodId is answered by echoing the request with the NO_EXIST_METHOD code.
            if (TextUtils.isEmpty(methodId)) {
                UniSdkUtils.w(TAG, "extendFunc: methodId is not exist");
                ExtendCode.formatResult(data, ExtendCode.NO_EXIST_METHOD);
                extendFuncCall(data.toString());
                return;
            }

            if ("initCmp".equalsIgnoreCase(methodId)) {
                autoCheckEEA(data);
            } else if ("openCmpConsentToolView".equalsIgnoreCase(methodId)) {
                // The flag must be set before opening, because openCmpView and later
                // sdkOnActivityResult both read it.
                IsOpenCmpConsentToolView = true;
                openCmpConsentToolView(data);
            } else if ("hasPurposeConsent".equalsIgnoreCase(methodId)){
                hasPurposeConsent(data);
            } else if ("hasVendorConsent".equalsIgnoreCase(methodId)){
                hasVendorConsent(data);
            } else{
                // An unknown method is reported only when the caller named a channel, so a message
                // without a channel gets no error reply from here.
                if(!TextUtils.isEmpty(channel)) {
                    ExtendCode.formatResult(data, ExtendCode.NO_EXIST_METHOD);
                    extendFuncCall(data.toString());
                }
            }
        } catch (Exception e) {
            // Parse failures are only logged, so a malformed request gets no reply at all.
            UniSdkUtils.w(TAG, "extendFunc Exception : " + e.getMessage());
        }
    }

    /**
     * Looks up the device's country with a GET that carries the JF_GAMEID property as a header,
     * then continues on the UI thread. The same data object travels through the whole chain and
     * becomes the reply, so fields such as country and interval build up on it.
     */
    private void autoCheckEEA(JSONObject data){
        try{
            // 构建请求
            Request request = new Request.Builder()
                    .url("https://geo.vendor.example/v2")
                    .addHeader("X-AUTH-PROJECT", SdkMgr.getInst().getPropStr("JF_GAMEID"))
                    .get()
                    .build();

            // Created lazily so a channel that never calls the network never builds a client.
            if (mClient == null){
                mClient = new OkHttpClient();
            }

            // 执行异步请求
            mClient.newCall(request).enqueue(new Callback() {
                // OkHttp delivers this on a background thread, so the callbacks and the property
                // update are posted to the UI thread; the reply echoes the request with respCode
                // 10000.
                @Override
                public void onFailure(Call call, IOException e) {
                    // 获取国家代码失败，默认按非欧盟地区处理
                    UniSdkUtils.e(TAG, "OkHttpClient error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cmpNotInEEACallBack(true);
                            cmpOnUpdateConsentCall(true);
                            SdkMgr.getInst().setPropStr("NT_CMP_NOT_IN_EEA", "1");
                            try {
                                data.put("respCode", 10000);
                                data.put("respMsg", "network error");
                                extendFuncCall(data.toString());
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }, myCtx);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = "";
                    // The body can be read only once; a missing body leaves "", which fails JSON
                    // parsing below and ends in the failure path.
                    if (response.body() != null) {
                        responseData = response.body().string();
                    }
                    UniSdkUtils.d(TAG,"responseData: " + responseData);

                    try {
                        JSONObject object = new JSONObject(responseData);
                        UniSdkUtils.d(TAG,"jsonResponse: " + responseData);
                        // country is added only when the response has a non-empty code; otherwise
                        // later lookups use "" as the key, which matches no map entry unless "" is
                        // itself a key.
                        String countryCode = object.optString("code");
                        if (!TextUtils.isEmpty(countryCode)) data.put("country", countryCode);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkISOpenCmpView(data);
                            }
                        }, myCtx);
                    } catch (Exception e){
                        e.printStackTrace();
                        // Parse or handling errors are rerouted to onFailure, so they produce the
                        // same not-in-EEA network-error reply.
                        onFailure(call, new IOException(e));
                    }
                }

            });
        }catch (Exception e){
            UniSdkUtils.d(TAG,e.getMessage());
        }
    }

    /**
     * Decides whether to fetch config or to use the cached country map, and if cached, whether the
     * dialog is due. Every path either replies, opens the dialog, or hands off to requestCmpCfg.
     */
    private void checkISOpenCmpView(JSONObject data) {
        String country = data.optString("country");
        // Defaults to 0 when the dialog has never been opened; that value is still passed on to
        // requestCmpCfg.
        long LastCmpOpenTime = (long) NgConsentManagerSPUtil.getParam(myCtx, "last_cmp_open_time", 0L);//上次打开cmp弹窗的时间
        // On first run, config is fetched with isInit true, so the dialog opens whenever the
        // country is in the map, whatever its interval.
        if (!NgConsentManagerSPUtil.contains(myCtx, "last_cmp_open_time")) {//没弹过窗,首次开启
            UniSdkUtils.d(TAG, "没弹过窗");
            requestCmpCfg(data, LastCmpOpenTime, true);
            return;
        }
        try {
            //判断当前cfg缓存时长是否过期
            Long LastCmpCfgEffectiveTime = (long) NgConsentManagerSPUtil.getParam(myCtx, "last_cmp_cfg_effective_time", 0L);//上次cfg缓存时长
            Long LastCmpCfgTime = (long) NgConsentManagerSPUtil.getParam(myCtx, "last_cmp_cfg_time", 0L);//上次更新配置时间
            String RequestAppMode = SdkMgr.getInst().getPropStr("NT_CMP_REQUEST_APP_MODE");
            String RequestBaseUrl = SdkMgr.getInst().getPropStr("NT_CMP_REQUEST_BASEURL");
            // Either override property forces a fresh fetch even when the cache is still valid.
            if (!TextUtils.isEmpty(RequestAppMode) || !TextUtils.isEmpty(RequestBaseUrl)) {
                //通过这些属性设置强制走请求流程
                requestCmpCfg(data, LastCmpOpenTime, false);
            } else if (System.currentTimeMillis() - LastCmpCfgTime > LastCmpCfgEffectiveTime * 1000L) {
                //缓存过期，重新请求接口
                requestCmpCfg(data, LastCmpOpenTime, false);
            } else {
                //缓存未过期，直接读取上次缓存的cfg
                String LastCmpCFGCountryMap = (String) NgConsentManagerSPUtil.getParam(myCtx, "last_cmp_cfg_country_map", "");
                UniSdkUtils.d(TAG, "LastCmpCFGCountryMap: " + LastCmpCFGCountryMap);
                JSONObject object = new JSONObject(LastCmpCFGCountryMap);
                if (object.has(country)) {
                    UniSdkUtils.d(TAG, "object.has(country): " + country);
                    // The interval is in days, and -1 (also given for a non-numeric value) means
                    // never re-prompt. The 24L factors keep the arithmetic in long: interval 30
                    // gives 2,592,000,000 ms, so a dialog last opened 31 days ago opens again.
                    int interval = object.optInt(country, -1);
                    if (interval != -1 && System.currentTimeMillis() - LastCmpOpenTime > interval * 24L * 60L * 60L * 1000L) {
                        //超过interval天后，打开弹窗
                        data.put("interval", interval);
                        // The reply for this path comes later from sdkOnActivityResult, so the
                        // return skips the success reply below.
                        openCmpView(data, false);
                        return;
                    } else {
                        // Inside the interval the country still counts as in the EEA: stored
                        // consent is published and an event-3 button callback is sent without
                        // showing the dialog.
                        cmpNotInEEACallBack(false);
                        cmpOnUpdateConsentCall(false);
                        cmpOnButtonClickedCallbackSave();
                        SdkMgr.getInst().setPropStr("NT_CMP_NOT_IN_EEA", "0");
                    }
                } else {
                    // A country missing from the cached map is treated as outside the EEA.
                    cmpNotInEEACallBack(true);
                    cmpOnUpdateConsentCall(true);
                    SdkMgr.getInst().setPropStr("NT_CMP_NOT_IN_EEA", "1");
                }
                // Echoes the request, including any country added earlier, as the success reply.
                ExtendCode.formatResult(data, ExtendCode.SUCCESS);
                extendFuncCall(data.toString());
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "checkISOpenCmpView Exception: " + e.getMessage());
        }
    }

    /**
     * Fetches the consent config, caches it in preferences, and applies the same decision as the
     * cached path. isInit forces the dialog open for a listed country, and LastCmpOpenTime is the
     * reference for the interval check.
     */
    private void requestCmpCfg(JSONObject data,long LastCmpOpenTime,boolean isInit) {
        String country = data.optString("country");
        try {
            // app_mode defaults to "2"; the same value is sent again later in the dialog URL.
            String RequestAppMode = SdkMgr.getInst().getPropStr("NT_CMP_REQUEST_APP_MODE", "2");
            String path = "/api/other/file/cmp.cfg?data=" + getDataBase64() + "&app_mode=" + RequestAppMode;
            String host = CMP_HOST;
            // A non-empty NT_CMP_REQUEST_BASEURL replaces the default host, keeping the same path.
            if (!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("NT_CMP_REQUEST_BASEURL"))) {
                host = SdkMgr.getInst().getPropStr("NT_CMP_REQUEST_BASEURL");
            }
            UniSdkUtils.d(TAG, "cmp host + url is " + host + path);

            Request request = new Request.Builder()
                    .url(host + path)
                    .get()
                    .build();

            if (mClient == null) {
                mClient = new OkHttpClient();
            }

            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    UniSdkUtils.e(TAG, "OkHttpClient error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cmpNotInEEACallBack(true);
                            cmpOnUpdateConsentCall(true);
                            SdkMgr.getInst().setPropStr("NT_CMP_NOT_IN_EEA", "1");
                            try {
                                data.put("respCode", 10000);
                                data.put("respMsg", "network error");
                                extendFuncCall(data.toString());
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }, myCtx);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = "";
                    if (response.body() != null) {
                        responseData = response.body().string();
                    }
                    UniSdkUtils.d(TAG, "responseData: " + responseData);

                    try {
                        JSONObject object = new JSONObject(responseData);
                        UniSdkUtils.d(TAG, "jsonResponse: " + responseData);
                        // All four config values are cached before the decision, so a later launch
                        // within effective_time can skip this request; the country map is stored
                        // as raw JSON text, with "{}" when it is absent.
                        JSONObject countryIntervalObj = object.optJSONObject("country_interval");
                        String h5_url = object.optString("h5_url");
                        long effective_time = object.optLong("effective_time");
                        NgConsentManagerSPUtil.setParam(myCtx, "last_cmp_cfg_time", System.currentTimeMillis());//上次更新配置时间
                        NgConsentManagerSPUtil.setParam(myCtx, "last_cmp_cfg_country_map", object.optString("country_interval", "{}"));//上次更新配置国家interval
                        NgConsentManagerSPUtil.setParam(myCtx, "last_cmp_cfg_country_h5_url", h5_url);//上次更新配置url
                        NgConsentManagerSPUtil.setParam(myCtx, "last_cmp_cfg_effective_time", effective_time);//配置生效时长
                        // A response with no country_interval, or without this country, is treated
                        // as outside the EEA.
                        if (countryIntervalObj == null || !countryIntervalObj.has(country)) {
                            cmpNotInEEACallBack(true);
                            cmpOnUpdateConsentCall(true);
                            SdkMgr.getInst().setPropStr("NT_CMP_NOT_IN_EEA", "1");
                        } else {
                            UniSdkUtils.d(TAG, "object.has(country): " + country);
                            // Here a missing or non-numeric value gives 0, not -1 as in the cached
                            // path; interval 0 then reopens the dialog once any time has passed
                            // since the last open.
                            int interval = countryIntervalObj.optInt(country);
                            data.put("interval", interval);
                            // && binds tighter than ||, so isInit alone opens the dialog, even
                            // when interval is -1.
                            if (isInit || interval != -1 && System.currentTimeMillis() - LastCmpOpenTime > interval * 24L * 60L * 60L * 1000L) {
                                //首次或超过interval天后，打开弹窗
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        openCmpView(data, isInit);
                                    }
                                },myCtx);
                                // The dialog's reply comes from sdkOnActivityResult, so the
                                // generic success reply is skipped.
                                return;
                            } else {
                                cmpNotInEEACallBack(false);
                                cmpOnUpdateConsentCall(false);
                                cmpOnButtonClickedCallbackSave();
                                SdkMgr.getInst().setPropStr("NT_CMP_NOT_IN_EEA", "0");
                            }
                        }
                        ExtendCode.formatResult(data, ExtendCode.SUCCESS);
                        extendFuncCall(data.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any error after the response arrived is turned into the network-error,
                        // not-in-EEA reply.
                        onFailure(call, new IOException(e));
                    }
                }
            });
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "requestCmpCfg Exception: " + e.getMessage());
        }
    }

    /**
     * The context must be an Activity; any other context makes the cast throw.
     */
    private void runOnUiThread(Runnable runnable,Context context) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(runnable);
    }

    private void openCmpView(JSONObject data, boolean isInit) {
        // notInEEA comes only from the incoming request JSON; when it is absent it is false and
        // the dialog URL is built.
        boolean notInEEA = data.optBoolean("notInEEA");
        // The property is updated before either branch, so it reflects this call even when no
        // dialog opens.
        SdkMgr.getInst().setPropStr("NT_CMP_NOT_IN_EEA", notInEEA ? "1" : "0");
        cmpNotInEEACallBack(notInEEA);
        if (notInEEA) {
            cmpOnUpdateConsentCall(notInEEA);
            try {
                data.put("respCode", 0);
                data.put("respMsg", "notInEEA is true, not init cmp");
                extendFuncCall(data.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }
        // An interval of 0, or one that is absent, leaves out client_cmp_config; any other value
        // is sent Base64-encoded, for example 30 becomes MzA=.
        int interval = data.optInt("interval");
        // The base URL comes from the last cached config; if none has been cached, the URL starts
        // with the query string alone.
        String cfgH5Url = (String) NgConsentManagerSPUtil.getParam(myCtx, "last_cmp_cfg_country_h5_url", "");
        // A saved open-callback value, when present, is passed back to the page encoded as
        // client_cmp_data.
        String openCallBackFlag = (String) NgConsentManagerSPUtil.getParam(myCtx, "last_cmp_open_callback", "");

        StringBuilder url = new StringBuilder(cfgH5Url);
        url.append("?lang=").append(ntLanguage)
                .append("&runtime_env=").append("android")
                .append("&data=").append(getDataBase64())
                .append("&app_mode=").append(SdkMgr.getInst().getPropStr("NT_CMP_REQUEST_APP_MODE", "2"));

        if (interval != 0) {
            url.append("&client_cmp_config=").append(getStringBase64(String.valueOf(interval)));
        }
        if (!TextUtils.isEmpty(openCallBackFlag)) {
            url.append("&client_cmp_data=").append(getStringBase64(openCallBackFlag));
        }
        // The #/home fragment is appended after every query parameter so it stays at the end of
        // the URL.
        String h5_url = url.append("#/home").toString();

        UniSdkUtils.d(TAG, "h5_url: " + h5_url);
        Intent intent = new Intent(myCtx, CmpDialogActivity.class);
        intent.putExtra("h5_url", h5_url);
        intent.putExtra("isInit", !IsOpenCmpConsentToolView);
        try {
            Activity activity = (Activity) myCtx;
            // The dialog's outcome returns through sdkOnActivityResult with
            // REQUEST_CMP_DIALOG_ACTIVITY.
            activity.startActivityForResult(intent, REQUEST_CMP_DIALOG_ACTIVITY);
        } catch (Exception ex) {
            UniSdkUtils.d(TAG, "startCaptureActivity exception:" + ex.getMessage());
        }
    }

    public static String getDataBase64() {
        String jfGame = SdkMgr.getInst().getPropStr("JF_GAMEID");
        String loginChannel = SdkMgr.getInst().getPropStr("LOGIN_CHANNEL");
        // TreeMap sorts the keys, so the JSON is always app_channel, gameid, platform in that
        // order, and the encoded string is stable for the same properties.
        Map<String, Object> readerParam = new TreeMap<>();
        String base64Data = "";

        readerParam.put("gameid", jfGame);
        readerParam.put("app_channel", loginChannel);
        readerParam.put("platform", "a");
        JSONObject readerParamJson = StrUtil.mapToJson(readerParam);
        String paramStr = readerParamJson.toString();
        try {
            base64Data = Base64.encodeToString(paramStr.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "JFGas queryorder, aesEncrypt error:" + e.getMessage());
        }

        // Base64.DEFAULT wraps long output and ends with a newline; stripping all whitespace keeps
        // the value on one line inside a query string.
        base64Data = base64Data.replaceAll("\\s", "");
        UniSdkUtils.d(TAG, "getDataBase64: " + base64Data);
        return base64Data;
    }

    /**
     * Same encoding as getDataBase64 but for any string; "30" encodes as MzA=.
     */
    private String getStringBase64(String str) {
        String base64Data = "";
        try {
            base64Data = Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "JFGas queryorder, aesEncrypt error:" + e.getMessage());
        }
        base64Data = base64Data.replaceAll("\\s", "");
        UniSdkUtils.d(TAG, "getStringBase64: " + base64Data);
        return base64Data;
    }

    private void cmpOnUpdateConsentCall(boolean notInEEA) {
        try {
            String enabledPurposes = "";
            String enabledVendors = "";
            String allVendors = "";
            String allPurposes = "";
            JSONObject cmpUpdateConsent = new JSONObject();
            // Outside the EEA only the flag is sent; the consent-list properties are left as they
            // were.
            if (notInEEA) {
                cmpUpdateConsent.put("methodId", "cmpOnUpdateConsent");
                cmpUpdateConsent.put("notInEEA", true);
                if(SdkMgr.getInst() !=null) SdkMgr.getInst().ntExtendFunc(cmpUpdateConsent.toString());
            } else {
                cmpUpdateConsent.put("methodId", "cmpOnUpdateConsent");
                cmpUpdateConsent.put("notInEEA", false);
                boolean contains = NgConsentManagerSPUtil.contains(myCtx, "cmp_all_purposes");
                // Stored lists are read only when cmp_all_purposes exists; otherwise all four stay
                // empty and are sent as empty strings.
                if (contains) {
                    enabledPurposes = (String) NgConsentManagerSPUtil.getParam(myCtx, "cmp_enabled_purposes", "");
                    enabledVendors = (String) NgConsentManagerSPUtil.getParam(myCtx, "cmp_enabled_vendors", "");
                    allVendors = (String) NgConsentManagerSPUtil.getParam(myCtx, "cmp_all_vendors", "");
                    allPurposes = (String) NgConsentManagerSPUtil.getParam(myCtx, "cmp_all_purposes", "");
                }
                // Vendor tokens v1, v2 and v3 are rewritten to other identifiers, in that order,
                // in both vendor lists before publishing.
                enabledVendors = enabledVendors.replace("v1", "s660").replace("v2", "s26").replace("v3", "s7");
                allVendors = allVendors.replace("v1", "s660").replace("v2", "s26").replace("v3", "s7");
                String tempPurposes = "";
                String tempAllPurposes = "";
                // When the rewritten enabled vendors include s26, purposes 1, 3, 4 and 7 are
                // appended to both purpose lists: stored "2" becomes "2,1,3,4,7", and an empty
                // list becomes ",1,3,4,7".
                if (enabledVendors.contains("s26")) {
                    tempPurposes = ",1,3,4,7";
                    tempAllPurposes = ",1,3,4,7";
                }
                enabledPurposes += tempPurposes;
                allPurposes += tempAllPurposes;
                UniSdkUtils.i(TAG, "enabledPurposes:" + enabledPurposes);
                UniSdkUtils.i(TAG, "enabledVendors:" + enabledVendors);
                UniSdkUtils.i(TAG, "allVendors:" + allVendors);
                UniSdkUtils.i(TAG, "allPurposes:" + allPurposes);
                // The four lists are stored as properties and sent through SdkMgr's ntExtendFunc,
                // not through this channel's extendFuncCall.
                if(SdkMgr.getInst() != null){
                    cmpUpdateConsent.put("enabledPurposes", enabledPurposes);
                    cmpUpdateConsent.put("enabledVendors", enabledVendors);
                    cmpUpdateConsent.put("allVendors", allVendors);
                    cmpUpdateConsent.put("allPurposes", allPurposes);
                    SdkMgr.getInst().setPropStr("NT_CMP_CONSENT_PURPOSE_LIST", enabledPurposes);
                    SdkMgr.getInst().setPropStr("NT_CMP_CONSENT_VENDOR_LIST", enabledVendors);
                    SdkMgr.getInst().setPropStr("NT_CMP_ALL_PURPOSE_LIST", allPurposes);
                    SdkMgr.getInst().setPropStr("NT_CMP_ALL_VENDOR_LIST", allVendors);
                    SdkMgr.getInst().ntExtendFunc(cmpUpdateConsent.toString());
                }
            }
        } catch (Exception e) {
            UniSdkUtils.i(TAG, "cmpOnUpdateConsentCall Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 功能 purpose授权状态
     */
    private void hasPurposeConsent(JSONObject data) {
        try {
            String purpose = data.optString("purpose");
            String enabledPurposes = (String) NgConsentManagerSPUtil.getParam(myCtx, "cmp_enabled_purposes", "");
            // Matches whole comma-separated tokens against the raw stored list, without the
            // appended purposes: stored "1,2,10" gives "1" for purpose 1 and "0" for purpose 0.
            boolean hasPurposeConsent = Arrays.asList(TextUtils.split(enabledPurposes, ",")).contains(purpose);
            ExtendCode.formatResult(data, ExtendCode.SUCCESS);
            data.put("result", hasPurposeConsent ? "1" : "0");
            extendFuncCall(data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 功能 vendor授权状态
     */
    private void hasVendorConsent(JSONObject data) {
        try {
            String vendorId = data.optString("vendor");
            String enabledVendors = (String) NgConsentManagerSPUtil.getParam(myCtx, "cmp_enabled_vendors", "");
            // Checks against the raw stored vendor list, so only tokens as saved match, not the
            // rewritten identifiers published by cmpOnUpdateConsentCall.
            boolean hasVendorConsent = Arrays.asList(TextUtils.split(enabledVendors, ",")).contains(vendorId);
            ExtendCode.formatResult(data, ExtendCode.SUCCESS);
            data.put("result", hasVendorConsent ? "1" : "0");
            extendFuncCall(data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 功能 CMP提供给用户二次修改个人隐私授权的窗口
     */
    private void openCmpConsentToolView(JSONObject data) {
        try {
            openCmpView(data,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply sent after an automatically opened dialog closes; it always reports notInEEA as false,
     * since the dialog opens only for a listed country.
     */
    private void initCmpCallback() {
        try {
            JSONObject cmpInitCallback = new JSONObject();
            cmpInitCallback.put("methodId", "initCmp");
            cmpInitCallback.put("channel", CHANNEL);
            cmpInitCallback.put("notInEEA", false);
            ExtendCode.formatResult(cmpInitCallback, ExtendCode.SUCCESS);
            extendFuncCall(cmpInitCallback.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reply sent after a user-requested dialog closes; it carries only the method, channel and
     * success code.
     */
    private void openCmpConsentToolViewCallback() {
        try {
            JSONObject cmpOpenConsentToolViewCallback = new JSONObject();
            cmpOpenConsentToolViewCallback.put("methodId", "openCmpConsentToolView");
            cmpOpenConsentToolViewCallback.put("channel", CHANNEL);
            ExtendCode.formatResult(cmpOpenConsentToolViewCallback, ExtendCode.SUCCESS);
            extendFuncCall(cmpOpenConsentToolViewCallback.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the event-3 button callback when the dialog is skipped because the interval has not
     * yet elapsed, the same code sdkOnActivityResult uses when no button result is known.
     */
    private void cmpOnButtonClickedCallbackSave() {
        try {
            JSONObject onButtonClickedCallBack = new JSONObject();
            onButtonClickedCallBack.put("methodId", "cmpOnButtonClicked");
            onButtonClickedCallBack.put("channel", CHANNEL);
            ExtendCode.formatResult(onButtonClickedCallBack, ExtendCode.SUCCESS);
            onButtonClickedCallBack.put("event", 3);
            extendFuncCall(onButtonClickedCallBack.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports the EEA decision as a boolean result; callers send it before the consent update.
     */
    private void cmpNotInEEACallBack(boolean notInEEA) {
        try {
            JSONObject cmpNotInEEACallBack = new JSONObject();
            cmpNotInEEACallBack.put("methodId", "cmpNotInEEA");
            cmpNotInEEACallBack.put("channel", CHANNEL);
            cmpNotInEEACallBack.put("result", notInEEA);
            ExtendCode.formatResult(cmpNotInEEACallBack, ExtendCode.SUCCESS);
            extendFuncCall(cmpNotInEEACallBack.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // logInfos 按 key, value 成对传入
    public void saveClientLog(OrderInfo orderInfo, String... logInfos) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Arguments are read as key/value pairs; an odd trailing key is dropped, and putOpt
            // skips any null key or value, so four arguments give two entries.
            if (logInfos != null && 1 < logInfos.length) {
                for (int i = 0; i < logInfos.length - 1; i += 2)
                        jsonObject.putOpt(logInfos[i], logInfos[i + 1]);
            }
            super.saveClientLog(orderInfo, jsonObject.toString());
        } catch (Throwable e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }
    }

    @Override
    public void sdkOnPause() {
        super.sdkOnPause();
    }

    @Override
    public void exit() {
        // Only logs; nothing is released on exit.
        UniSdkUtils.i(TAG, "exit.exitApp:");
    }
}
