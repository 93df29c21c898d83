// Stand-in for the GM page library (com.netease.unisdk.gmbridge5), outside code that fronts NetEase's GM
// service: the GM page screen, a WebView on the GM page's address with the settings of GmSettings. The
// page's JS registers its callbacks through the "gmbridge" interface; the game's answers run them in the
// WebView. Its close calls the close listener.
package com.netease.unisdk.gmbridge5.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.netease.unisdk.gmbridge5.GmSettings;
import com.netease.unisdk.gmbridge5.IWebCloseListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A static instance and close listener link this screen to GmBridge: open() stores the listener
 * and starts the activity, and onCreate applies the GmSettings orientation, cutout, user agent and
 * background before loading the URL. JsBridge stores each function name under its callback id, so
 * onJsCallback can later run it, with the message quoted as a JS string, on the UI thread.
 * onDestroy calls the listener only when the activity is finishing.
 */
public class GMWebviewActivity extends Activity {
    private static final String EXTRA_URL = "url";

    public static String getUserTicketCallbackFunc;

    private static GMWebviewActivity sInstance;
    private static IWebCloseListener sWebCloseListener;

    private final Map<String, String> mCallbacks = new HashMap<>();
    private WebView mWebView;

    public static GMWebviewActivity getInstance() {
        return sInstance;
    }

    public static void open(Context context, String url, IWebCloseListener listener) {
        sWebCloseListener = listener;
        Intent intent = new Intent(context, GMWebviewActivity.class).putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        if (GmSettings.ORIENTATION == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (GmSettings.ORIENTATION == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        if (GmSettings.CUTOUT_MODE_SHORT_EDGES == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString()
                + " " + GmSettings.USERAGENT_EXTEND + " channel/" + GmSettings.USERAGENT_CHANNEL + " udid/" + GmSettings.USERAGENT_UDID);
        if (!TextUtils.isEmpty(GmSettings.WEBVIEW_BACKGROUND_COLOR)) {
            mWebView.setBackgroundColor(Color.parseColor(GmSettings.WEBVIEW_BACKGROUND_COLOR));
        }
        mWebView.addJavascriptInterface(new JsBridge(), "gmbridge");
        setContentView(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
        mWebView.destroy();
        if (isFinishing() && sWebCloseListener != null) {
            sWebCloseListener.onWebClose();
        }
    }

    // runs the page's JS function func with param
    public void jsCallback(final String param, final String func) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(func + "(" + JSONObject.quote(param) + ")", null);
            }
        });
    }

    public String getJScallback(String callbackId) {
        return mCallbacks.get(callbackId);
    }

    public void onJsCallback(String callbackId, String message) {
        String func = mCallbacks.get(callbackId);
        if (!TextUtils.isEmpty(func)) {
            jsCallback(message, func);
        }
    }

    // what the page's JS calls: registers the function that takes the answer of method under callbackId
    class JsBridge {
        @JavascriptInterface
        public void call(String method, String callbackId, String func) {
            if ("getUserTicket".equals(method)) {
                getUserTicketCallbackFunc = func;
            }
            mCallbacks.put(callbackId, func);
        }
    }
}
