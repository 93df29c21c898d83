/*
 * Shows the consent dialog, sized to a share of the screen. The content is a web page from the
 * "h5_url" extra, or native title and text fetched with an asynchronous HTTP GET when that extra
 * is empty or the page reports an error. Web bridge messages handle the consent update, log
 * forwarding, external links and a full-screen sub-page, whose confirmation also closes this
 * dialog. On the native path the fetched JSON is kept in responseDataJson, so the accept and
 * reject buttons can store all purpose and vendor ids in preferences and return isRejectButton to
 * the caller. HTTP results reach the views by posting work to the UI thread.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.LoadingDialog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.netease.ntunisdk.webview.CmpWebViewBridge;
import com.netease.ntunisdk.webview.UniCmpWebView;

import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmpDialogActivity extends Activity {
    String TAG = "CmpDialogActivityTag";
    /**
     * Always this activity; the runOnUiThread overload and LoadingDialog cast it back to Activity.
     */
    Context myCtx = this;
    private View rootView;
    /**
     * Screen size in pixels, refreshed by getScreenInfo on create and on configuration change, and
     * read only to size the dialog.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Display density, set to 3.0 when the system reports 0.
     */
    public float mDensity;
    protected UniCmpWebView mContentWebView;
    private LinearLayout linearLayout1;
    private LinearLayout linearLayout2;
    private TextView titleTv;
    private TextView contentTv;
    private Button acceptButton;
    private Button rejectButton;
    /**
     * Fetched dialog JSON, set on the HTTP callback thread; it stays null on the web path, and
     * then finishActivity stores no purposes or vendors.
     */
    private JSONObject responseDataJson;
    /**
     * Request code for the full-screen page; onActivityResult acts only on results that carry it.
     */
    public static int requestCodeActivity = 22222;
    /**
     * Created on the first native request and reused when a later page error requests again.
     */
    private OkHttpClient mClient;
    /**
     * Taken from the "isInit" extra and only copied into the dialog log record.
     */
    private boolean mIsInit = false;

    /**
     * When the change is delivered here instead of recreating the activity, only the root view is
     * resized; the layout file chosen in onCreate is kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getScreenInfo(this);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        // Landscape or square screens get 70% by 83%, portrait 88% by 68%, truncated to whole
        // pixels: 1920x1080 gives 1344x896, and 1080x1920 gives 950x1305.
        if (mScreenWidth >= mScreenHeight) {
            layoutParams.width = (int) (mScreenWidth * 0.7);
            layoutParams.height = (int) (mScreenHeight * 0.83);
        } else {
            layoutParams.width = (int) (mScreenWidth * 0.88);
            layoutParams.height = (int) (mScreenHeight * 0.68);
        }
        rootView.setLayoutParams(layoutParams);
    }

    /**
     * The layout file is picked once by orientation, so both layouts must contain root_view and
     * the other ids looked up below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getScreenInfo(this);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(com.netease.lotr.R.layout.activity_cmp_diolog_port);
        } else {
            setContentView(com.netease.lotr.R.layout.activity_cmp_diolog);
        }
        rootView = findViewById(ResUtils.getResId(this, "root_view", "id"));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        // Same sizing rule as onConfigurationChanged.
        if (mScreenWidth >= mScreenHeight) {
            layoutParams.width = (int) (mScreenWidth * 0.7);
            layoutParams.height = (int) (mScreenHeight * 0.83);
        } else {
            layoutParams.width = (int) (mScreenWidth * 0.88);
            layoutParams.height = (int) (mScreenHeight * 0.68);
        }
        rootView.setLayoutParams(layoutParams);

        String h5Url = getIntent().getStringExtra("h5_url");
        mIsInit = getIntent().getBooleanExtra("isInit",false);
        UniSdkUtils.d(TAG, "h5_url is " + h5Url + "mIsInit is " + mIsInit);
        // Set on the shared web view configuration before this view is initialized.
        UniCmpWebView.getConfig().setLoadLocalJS(true);
        mContentWebView = findViewById(ResUtils.getResId(this, "uni_p_content_webview", "id"));
        linearLayout1 = findViewById(ResUtils.getResId(this, "linearLayout1", "id"));
        linearLayout2 = findViewById(ResUtils.getResId(this, "linearLayout2", "id"));
        rejectButton = findViewById(ResUtils.getResId(this, "reject_button", "id"));
        acceptButton = findViewById(ResUtils.getResId(this, "accept_button", "id"));
        titleTv = findViewById(ResUtils.getResId(this, "cmp_title", "id"));
        contentTv = findViewById(ResUtils.getResId(this, "cmp_content", "id"));
        //拒绝按钮
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reject and accept differ only in this flag, which decides whether the enabled
                // purposes and vendors are stored empty and which isRejectButton value is
                // returned.
                finishActivity(true);
            }
        });

        //接受按钮
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity(false);
            }
        });

        mContentWebView.setNeedShowButton(false);
        mContentWebView.setSupportClearFocus(true);
        mContentWebView.setHTMLProtocol(false);
        mContentWebView.initWebView();
        // Load timeout for the dialog page, shorter than the 3000 used by the full-screen page.
        mContentWebView.setTimeout(2000);
        // Page messages arrive here by method name; names not listed below are ignored.
        mContentWebView.setWebBridgeCallback(new CmpWebViewBridge.Callback() {
            @Override
            public void callback(JSONObject json, String jsMethod) {
                //回调处理
                UniSdkUtils.d(TAG, "CmpWebViewBridge.Callback: jsMethod=" + jsMethod + " json=" + json.toString());

                if ("cmpOnUpdateConsent".equals(jsMethod)) {
                    // Logs the dialog as shown on the web path (isWeb "1") before handing the
                    // consent JSON on, then releases the web view and closes without setting a
                    // result.
                    saveDialogClientLog(true);
                    //同意操作
                    CmpDataUtil.handleCallback(CmpDialogActivity.this, json);
                    mContentWebView.destroy();
                    finish();
                } else if ("onPageError".equals(jsMethod)) {
                    // A failing page falls back to the native dialog: the loading dialog is
                    // dismissed and the content is fetched over HTTP.
                    LoadingDialog.getInstance((Activity) myCtx).dismiss();
                    requestCmpContent();
                } else if ("openInnerWebView".equals(jsMethod)) {
                    //跳转
                    String webUrl = json.optString("webUrl", "");
                    if (!TextUtils.isEmpty(webUrl)) {
                        // Opens the link full-screen for a result; a confirmation there closes
                        // this dialog too, see onActivityResult.
                        Intent intent = new Intent(CmpDialogActivity.this, CmpFullscreenActivity.class);
                        intent.putExtra("webUrl", webUrl);
                        try {
                            startActivityForResult(intent, requestCodeActivity);
                        } catch (Exception exception) {
                            UniSdkUtils.d(TAG, "startCaptureActivity exception:" + exception.getMessage());
                        }
                    }
                }else if ("client_log".equals(jsMethod)){
                    // Log records from the page go unchanged to the registered ClientLogCallback.
                    CmpDataUtil.getCallback().onFinish(json);
                } else if ("openBrowser".equals(jsMethod)){
                    // External links from the page open in the device browser; an empty URL is
                    // ignored.
                    String webUrl = json.optString("webUrl", "");
                    if (!TextUtils.isEmpty(webUrl)){
                        openBrowser(CmpDialogActivity.this, webUrl);
                    }
                }
            }
        });

        // With no URL, the web page is skipped and the native content is requested straight away.
        if (TextUtils.isEmpty(h5Url)) {
            LoadingDialog.getInstance((Activity) myCtx).dismiss();
            requestCmpContent();
        } else {
            mContentWebView.loadUrl(h5Url);
        }
    }

    /**
     * 处理弹窗相关的数据上报
     */
    private void saveDialogClientLog(boolean isWeb) {
        // Builds a page-view record shaped {step, raw_info:{key:"page", segmentation:{page_name,
        // isWeb, isInit}}}, with the flags as "1"/"0" strings, and passes it to the log callback;
        // JSON errors are only logged.
        try {
            JSONObject seg = new JSONObject();
            seg.put("page_name", "alert");
            seg.put("isWeb", isWeb ? "1" : "0");
            seg.put("isInit", mIsInit ? "1" : "0");

            JSONObject raw = new JSONObject();
            raw.put("key", "page");
            raw.put("segmentation", seg);

            JSONObject result = new JSONObject();
            result.put("step", "ngconsentmanager_page_alert");
            result.put("raw_info", raw);

            CmpDataUtil.getCallback().onFinish(result);
        } catch (Exception e) {
            UniSdkUtils.d(TAG, e.getMessage());
        }
    }

    /**
     * Reads the default display metrics into the size and density fields.
     */
    private void getScreenInfo(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = (dm.density == 0) ? 3.0f : dm.density;
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        int densityDpi = dm.densityDpi;
        // 修正部分机型上screenWidth, screenHeight不对的问题
        if ("vivo X21UD A".equals(Build.MODEL)) {
            // On one device model only, a 2201x1080 reading at 320 dpi becomes 1467x720 and the
            // portrait reading 1080x2201 becomes 720x1467; other sizes and models keep the system
            // values.
            if (densityDpi == 320 && mScreenWidth == 2201 && mScreenHeight == 1080){
                mScreenWidth = 1467;
                mScreenHeight = 720;
            } else if (densityDpi == 320 && mScreenWidth == 1080 && mScreenHeight == 2201){
                mScreenWidth = 720;
                mScreenHeight = 1467;
            }
        }
        UniSdkUtils.d(TAG, "-- width:" + mScreenWidth + ",height:" + mScreenHeight + ",density:" + mDensity + ",densityDpi:" + densityDpi);
    }

    // 屏蔽返回键
    @Override
    public void onBackPressed() {

    }

    /**
     * Handles the result of the full-screen page opened with requestCodeActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //需要根据不同类型返回数据 分别处理
        if (requestCode == requestCodeActivity && resultCode == RESULT_OK && intent != null) {
            // Only an OK result with isConfirm true closes the dialog; a back press or error on
            // that page leaves the dialog open.
            boolean isH5Confirm = intent.getBooleanExtra("isConfirm", false);
            if (isH5Confirm) {
                if (mContentWebView != null){
                    mContentWebView.destroy();
                }
                finish();
            }
        }
    }


    /**
     * Fetches the native dialog content; the response either fills the title and text or ends in
     * the bundled fallback text.
     */
    private void requestCmpContent() {
        UniSdkUtils.d(TAG, "requestCmpContent");
        try {
            // App mode defaults to "2" when the property is unset; the query carries the encoded
            // consent data, the app mode and the language.
            String appMode = SdkMgr.getInst().getPropStr("NT_CMP_REQUEST_APP_MODE", "2");
            String path = "/api/other/file/cmp.json?data=" + SdkNgConsentManager.getDataBase64() + "&app_mode=" + appMode + "&lang=" + SdkNgConsentManager.ntLanguage;
            String host = "https://cmp-protocol.example";
            // A non-empty NT_CMP_REQUEST_BASEURL property replaces the built-in host.
            if (!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("NT_CMP_REQUEST_BASEURL"))) {
                host = SdkMgr.getInst().getPropStr("NT_CMP_REQUEST_BASEURL");
            }
            UniSdkUtils.d(TAG, "cmp host + url is " + host + path);

            Request request = new Request.Builder().url(host + path).get().build();
            if (mClient == null) {
                mClient = new OkHttpClient();
            }
            // The call runs asynchronously and OkHttp delivers both callbacks on a worker thread,
            // so view changes are posted back to the UI thread.
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    UniSdkUtils.e(TAG, "OkHttpClient error: " + e.getMessage());
                    //搜不到数据时走配置文件
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fallback uses the bundled string resource with a fixed English
                            // title; if that resource is empty, the dialog closes instead.
                            if (!TextUtils.isEmpty(getResources().getString(com.netease.lotr.R.string.ntunisdk_cmp_text))) {
                                changeContent("We value your privacy", getResources().getString(com.netease.lotr.R.string.ntunisdk_cmp_text));
                            } else {
                                finish();
                            }
                        }
                    }, myCtx);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A missing body leaves result empty, which the JSONObject constructor
                    // rejects, so the call ends in the fallback below.
                    String result = "";
                    if (response.body() != null){
                        result = response.body().string();
                    }
                    try {
                        JSONObject responseJson = new JSONObject(result);

                        UniSdkUtils.d(TAG, "responseDataJson is " + responseJson.toString());

                        // Stored before the popup checks, so the buttons can later read purposes
                        // and vendors from it.
                        responseDataJson = responseJson;

                        // getJSONObject throws on a missing key, so a response without popup.home
                        // also reaches the catch and then the fallback.
                        JSONObject popupJson = responseJson.getJSONObject("popup");
                        if (popupJson != null){
                            JSONObject homeJson = popupJson.getJSONObject("home");
                            if (homeJson != null){
                                String title = homeJson.optString("title");
                                String content = homeJson.optString("content");

                                // If either field is empty, the dialog closes without showing
                                // anything.
                                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)){
                                    finish();
                                } else {
                                    //修改数据
                                    changeContent(title, content);
                                }
                            }
                        }
                    } catch (Exception e) {
                        UniSdkUtils.d(TAG, "requestCmpContent onResponse: " + e.getMessage());
                        // Parse errors reuse onFailure, so a bad response shows the same fallback
                        // as a network error.
                        onFailure(call, new IOException(e));
                    }
                }
            });
        } catch (Exception e) {
            // Errors while building the request, such as an invalid URL, are only logged and leave
            // the dialog as it is.
            UniSdkUtils.d(TAG, "requestCmpContent Exception: " + e.getMessage());
        }

    }

    private void changeContent(final String finalTitle, String content) {
        //提取content中的第一个url
        Pattern p = Pattern.compile("https?://[0-9A-Za-z:/[-]_#[?][=][.]]*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(content);
        String finalUrl = "";
        if (m.find()) {
            finalUrl = m.group();
        }

        UniSdkUtils.d(TAG, "content url:" + finalUrl);
        //将content中 span标签 > </span>中的字符串取出
        String contentText = "";
        // 定义正则表达式
        String regex = "[^>]*</span>";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        // 创建匹配器
        Matcher matcher = pattern.matcher(content);
        // 查找匹配项
        if (matcher.find()) {
            // The first match runs from just after a > up to the first </span>, for example
            // "Privacy Policy</span>". The next step cuts it at the first <, and Math.max turns a
            // missing < into 0, so no match gives an empty phrase instead of an exception.
            contentText = matcher.group();
        }
        //去掉尾部的</span>标签
        contentText = contentText.substring(0, Math.max(contentText.indexOf("<"), 0));

        UniSdkUtils.d(TAG, "content text:" + contentText);

        //处理content中需要跳转的部分
        Spanned spannedString = Html.fromHtml(content);

        // Span positions are indices into the rendered text, so the phrase is also rendered
        // through Html.fromHtml before it is searched; this matters when it holds entities such as
        // &amp;.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannedString);

        String annotationKey = Html.fromHtml(contentText).toString();
        int startKeyIndex = spannableStringBuilder.toString().indexOf(annotationKey);
        int endKeyIndex = startKeyIndex + annotationKey.length();
        String finalUrl1 = finalUrl;
        // A tap logs a click record with the URL and then opens that URL in the external browser.
        spannableStringBuilder.setSpan(new ClickableSpan() {
                                           @Override
                                           public void onClick(View widget) {
                                               UniSdkUtils.d(TAG, "content url is " + finalUrl1);
                                               runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       // Clearing the highlight color stops the tapped
                                                       // phrase staying shaded; the record mirrors the page
                                                       // record but uses key "click" and button_name
                                                       // cookie_privacy.
                                                       try {
                                                           ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                                                           JSONObject seg = new JSONObject();
                                                           seg.put("page_name", "alert");
                                                           seg.put("button_name", "cookie_privacy");
                                                           seg.put("url", finalUrl1);

                                                           JSONObject raw = new JSONObject();
                                                           raw.put("key", "click");
                                                           raw.put("segmentation", seg);

                                                           JSONObject result = new JSONObject();
                                                           result.put("step","ngconsentmanager_click_alert");
                                                           result.put("raw_info",raw);

                                                           CmpDataUtil.getCallback().onFinish(result);
                                                           openBrowser(CmpDialogActivity.this, finalUrl1);
                                                       } catch (Exception err) {
                                                           throw new RuntimeException(err);
                                                       }
                                                   }
                                               },myCtx);
                                           }

                                           @Override
                                           public void updateDrawState(TextPaint ds) {
                                               super.updateDrawState(ds);
                                               // Fixed link color with no underline for the phrase.
                                               ds.setColor(Color.parseColor("#2D8FFA"));
                                               ds.setUnderlineText(false);
                                           }
                                       }, startKeyIndex, endKeyIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        //修改ui部分内容
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //处理弹窗日志
                saveDialogClientLog(false);

                // The native dialog is logged as shown here with isWeb "0"; the web view is hidden
                // and destroyed because the native views replace it for the rest of this activity.
                titleTv.setText(finalTitle);
                contentTv.setText(spannableStringBuilder);
                contentTv.setMovementMethod(LinkMovementMethod.getInstance());
                mContentWebView.setVisibility(View.GONE);
                linearLayout1.setVisibility(View.VISIBLE);
                linearLayout2.setVisibility(View.VISIBLE);

                mContentWebView.destroy();
            }
        },myCtx);
    }


    /**
     * 打开浏览器中浏览H5内容
     */
    public void openBrowser(Activity activity, String url) {
        // Opens the URL with any app that handles ACTION_VIEW, tagged with this package so a
        // browser can reuse one window; a null URL or a missing handler is caught and only logged.
        UniSdkUtils.d(TAG, "openBrowser:" + url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
            activity.startActivity(intent);
        } catch (Exception ex) {
            UniSdkUtils.d(TAG, "openBrowser.Exception:" + ex.getMessage());
        }
    }

    // 用户点击按钮时，获取所有填入vendors中的厂商id并逗号分隔传出
    private void saveAllVendors(JSONObject json, boolean isReject) {
        // Every key of the "vendor" object becomes an id, so {"12":…,"40":…} gives "12,40" once
        // the trailing comma is cut, and an empty object gives "". All ids go to cmp_all_vendors;
        // cmp_enabled_vendors gets them on accept and an empty string on reject.
        try {
            JSONObject vendorJson = json.getJSONObject("vendor");
            StringBuilder cmpAllVendors = new StringBuilder();
            Iterator<String> keys = vendorJson.keys();

            while (keys.hasNext()) {
                cmpAllVendors.append(keys.next());
                cmpAllVendors.append(",");
            }
            if (cmpAllVendors.length() > 0) {
                // remove comma from last position
                cmpAllVendors.deleteCharAt(cmpAllVendors.length() - 1);
            }
            NgConsentManagerSPUtil.setParam(myCtx,"cmp_all_vendors", cmpAllVendors.toString());
            NgConsentManagerSPUtil.setParam(myCtx,"cmp_enabled_vendors", isReject ? "" : cmpAllVendors.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 用户点击按钮时，获取填入selectionItem中的id字段，并将这些id逗号分隔传出
    private void saveAllPurposes(JSONObject json, boolean isReject) {
        // Reads popup.custom.selectionItem, so ids [{"id":"a"},{"id":"b"}] give "a,b", with commas
        // only between items. A missing key or id throws before either preference is written.
        try {
            JSONObject popupJson = json.getJSONObject("popup");
            JSONObject customJson = popupJson.getJSONObject("custom");
            JSONArray selectionItemArray = customJson.getJSONArray("selectionItem");

            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < selectionItemArray.length(); i++) {
                JSONObject item = selectionItemArray.getJSONObject(i);
                String id = item.getString("id");
                ids.append(id);
                if (i < selectionItemArray.length() - 1) {
                    ids.append(",");
                }
            }

            String allPurposes = ids.toString();
            NgConsentManagerSPUtil.setParam(myCtx,"cmp_all_purposes", allPurposes);
            NgConsentManagerSPUtil.setParam(myCtx, "cmp_enabled_purposes", isReject ? "" : allPurposes);
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "saveAllPurposes: "+e.getMessage());
        }
    }

    /**
     * 关闭activity时操作
     * @param isReject 是否为拒绝按钮
     */
    private void finishActivity(boolean isReject){

        // 存储全部的purpose和vendor
        if (responseDataJson != null){
            // Only the native path has responseDataJson; purposes are saved before vendors, and
            // each method catches its own errors, so one failing does not stop the other.
            try {
                saveAllPurposes(responseDataJson, isReject);
                saveAllVendors(responseDataJson, isReject);
            } catch (Exception e){
                UniSdkUtils.d(TAG,e.getMessage());
            }
        }

        Intent intent = new Intent();
        // The caller receives "1" for reject and "0" for accept, as a string extra with RESULT_OK.
        intent.putExtra("isRejectButton", isReject?"1":"0");
        setResult(RESULT_OK, intent);

        if (mContentWebView != null){
            mContentWebView.destroy();
        }
        // 结束当前 activity 的同时，通知原来的 activity
        finish();

    }

    /**
     * 统一在指定类的主线程中运行
     * @param runnable 执行的实现
     * @param ctx 用于获取主线程对象
     */
    private void runOnUiThread(Runnable runnable, Context ctx) {
        // ctx must be an Activity; every caller here passes myCtx, which is this activity.
        Activity activity = (Activity)ctx;
        activity.runOnUiThread(runnable);
    }
}
