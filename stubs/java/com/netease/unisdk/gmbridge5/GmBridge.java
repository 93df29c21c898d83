// Stand-in for the GM page library (com.netease.unisdk.gmbridge5), outside code that fronts NetEase's GM
// service. Opening a page asks the game for a token through the token request; the token answer shows the
// page (GMWebviewActivity) on the GM server's address, which is not rebuilt; its close calls the close
// listener. Messages from the game go to the open page's JS, else to the IPC manager.
package com.netease.unisdk.gmbridge5;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.aidl.IPCBridgeManager;

public class GmBridge {
    private static final String TAG = "GmBridge";
    static final String GM_PAGE = "https://gm.lotr.example/";

    private final Context mContext;
    private final IPCBridgeManager mIPCManager = new IPCBridgeManager();
    private ITokenRequest mTokenRequest;
    private IWebCloseListener mWebCloseListener;
    private String mRefer;
    private String mNgwebviewParam;
    private boolean mDebug;

    public GmBridge(Context context) {
        mContext = context;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void setTokenRequest(ITokenRequest tokenRequest) {
        mTokenRequest = tokenRequest;
    }

    public void setWebCloseListener(IWebCloseListener listener) {
        mWebCloseListener = listener;
    }

    public void setRoleId(String roleId) {
        GmSettings.ROLE_ID = roleId;
    }

    public void setLanguage(String language) {
        GmSettings.LANGUAGE = language;
    }

    public void openGMPage(String refer) {
        openGMPage(refer, null);
    }

    public void openGMPage(String refer, String ngwebviewParam) {
        mRefer = refer;
        mNgwebviewParam = ngwebviewParam;
        if (mTokenRequest != null) {
            mTokenRequest.doRequest();
        }
    }

    // the game's token answer: shows the page that waits for it
    public void setGenTokenResponse(String response) {
        if (mRefer == null) {
            return;
        }
        Uri.Builder url = Uri.parse(GM_PAGE).buildUpon()
                .appendQueryParameter("refer", mRefer)
                .appendQueryParameter("token", response)
                .appendQueryParameter("roleid", GmSettings.ROLE_ID)
                .appendQueryParameter("lang", GmSettings.LANGUAGE);
        if (mNgwebviewParam != null) {
            url.appendQueryParameter("ngwebview", mNgwebviewParam);
        }
        mRefer = null;
        GMWebviewActivity.open(mContext, url.toString(), mWebCloseListener);
    }

    public void setFloatBtnVisible(boolean visible) {
        Log.i(TAG, "setFloatBtnVisible " + visible);
    }

    // a message for the GM page (an answer of customer service)
    public void receiveMessage(String message) {
        GMWebviewActivity page = GMWebviewActivity.getInstance();
        if (page != null) {
            page.jsCallback(message, "gmsdk.receiveMessage");
        } else {
            mIPCManager.send(message);
        }
    }

    public void sdkOnResume() {
        if (mDebug) Log.d(TAG, "sdkOnResume");
    }

    public void sdkOnPause() {
        if (mDebug) Log.d(TAG, "sdkOnPause");
    }

    public IPCBridgeManager getIPCManager() {
        return mIPCManager;
    }

    public void destroy() {
        mRefer = null;
        GMWebviewActivity page = GMWebviewActivity.getInstance();
        if (page != null) {
            page.finish();
        }
    }
}
