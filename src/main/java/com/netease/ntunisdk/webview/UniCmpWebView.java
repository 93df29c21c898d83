/*
 * A WebView that loads a page with CmpWebViewBridge attached and reports load failures as a single
 * ON_PAGE_ERROR message through that same bridge. loadUrl resets the flags, shows the loading
 * dialog and, when a time-out is set, schedules a check. onPageFinished marks the page as loaded
 * and hides the dialog, while a main-frame error, or a page still unfinished when the time-out
 * check runs, sends the error. initWebView must run before loadUrl for the bridge and these
 * callbacks to be in place.
 */
package com.netease.ntunisdk.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.ntunisdk.base.utils.LoadingDialog;

/**
 * The consent page's WebView: loads the page with the {@link CmpWebViewBridge} attached, and reports a page that
 * fails, or that has not finished loading within the time-out, to the bridge's callback as
 * {@link Const#ON_PAGE_ERROR}.
 */
public class UniCmpWebView extends WebView {

    public static class Config {
        /**
         * Read only by initWebView, to decide whether file access is allowed.
         */
        private boolean mLoadLocalJS;

        public void setLoadLocalJS(boolean loadLocalJS) {
            mLoadLocalJS = loadLocalJS;
        }
    }

    /**
     * Static, so every instance shares one Config; a change applies to views initialised after it.
     */
    private static final Config sConfig = new Config();

    private final CmpWebViewBridge mBridge = new CmpWebViewBridge();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero or less turns off the time-out check in loadUrl.
     */
    private long mTimeout;
    /**
     * Stays false after an error, because onPageFinished sets it only when no error was sent; the
     * time-out check reads it.
     */
    private boolean mFinished;
    /**
     * Ensures each load reports at most one error; loadUrl resets it.
     */
    private boolean mErrorSent;

    /**
     * Runs on the main looper mTimeout ms after loadUrl. With a time-out of 10000, a page still
     * loading 10 s later is reported as an error.
     */
    private final Runnable mTimeoutCheck = new Runnable() {
        @Override
        public void run() {
            if (!mFinished) {
                pageError();
            }
        }
    };

    public UniCmpWebView(Context context) {
        super(context);
    }

    public UniCmpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static Config getConfig() {
        return sConfig;
    }

    // The page draws its own buttons: there are no native ones to show.
    public void setNeedShowButton(boolean needShowButton) {
    }

    public void setSupportClearFocus(boolean supportClearFocus) {
        // Turning clear-focus support on makes the view not focusable in touch mode, and turning
        // it off makes it focusable again.
        setFocusableInTouchMode(!supportClearFocus);
    }

    // The consent page is always loaded from its URL, never built from protocol HTML.
    public void setHTMLProtocol(boolean htmlProtocol) {
    }

    public void setTimeout(long timeoutMs) {
        mTimeout = timeoutMs;
    }

    public void setWebBridgeCallback(CmpWebViewBridge.Callback callback) {
        mBridge.setCallback(callback);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void initWebView() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File access follows the shared Config, and is off unless setLoadLocalJS(true) was called
        // first.
        settings.setAllowFileAccess(sConfig.mLoadLocalJS);
        addJavascriptInterface(mBridge, CmpWebViewBridge.NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished event after an error does not mark the page as loaded. The dialog is
                // hidden either way.
                if (!mErrorSent) {
                    mFinished = true;
                }
                if (getContext() instanceof Activity) {
                    LoadingDialog.getInstance((Activity) getContext()).dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures count, so errors of subresources are ignored; a null
                // request is treated as a main-frame failure.
                if (request == null || request.isForMainFrame()) {
                    pageError();
                }
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        mFinished = false;
        mErrorSent = false;
        if (getContext() instanceof Activity) {
            LoadingDialog.getInstance((Activity) getContext()).show();
        }
        if (mTimeout > 0) {
            // Removing any earlier check first keeps one pending time-out per view, so a reload
            // restarts the clock instead of letting an old check fire.
            mHandler.removeCallbacks(mTimeoutCheck);
            mHandler.postDelayed(mTimeoutCheck, mTimeout);
        }
        super.loadUrl(url);
    }

    private void pageError() {
        if (mErrorSent) {
            return;
        }
        mErrorSent = true;
        // The pending check is cancelled so no time-out runs for a load that has already failed.
        mHandler.removeCallbacks(mTimeoutCheck);
        // Sent through the bridge so the error reaches the same callback as page messages, on the
        // main thread and with an empty JSON object.
        mBridge.postMessage(Const.ON_PAGE_ERROR, "{}");
    }

    @Override
    public void destroy() {
        // Cancelling the check and clearing the callback before the WebView is destroyed stops a
        // pending time-out or a queued bridge message from reaching the callback afterwards.
        mHandler.removeCallbacks(mTimeoutCheck);
        mBridge.setCallback(null);
        super.destroy();
    }
}
