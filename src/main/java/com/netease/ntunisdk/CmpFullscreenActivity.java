/*
 * Shows a full-screen web page from the "webUrl" extra, with a back button and a toolbar title set
 * by the page. Messages from the page drive it. A consent update goes to
 * CmpDataUtil.handleCallback and is reported to the starting activity with isConfirm true before
 * closing. A page error closes it, and other messages open the external browser, set the title or
 * forward log records. An empty URL closes it at once.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.LoadingDialog;
import com.netease.ntunisdk.webview.CmpWebViewBridge;
import com.netease.ntunisdk.webview.UniCmpWebView;

import org.json.JSONObject;

public class CmpFullscreenActivity extends Activity {

    private ImageView back;
    private TextView title;
    protected UniCmpWebView mContentWebView;
    String TAG = "CmpFullscreenActivityTAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.netease.lotr.R.layout.activity_cmp_fullscreen);
        String webUrl = getIntent().getStringExtra("webUrl");
        UniSdkUtils.d(TAG,"webUrl: "+ webUrl);
        UniCmpWebView.getConfig().setLoadLocalJS(true);
        mContentWebView = findViewById(ResUtils.getResId(this,"uni_p_content_webview", "id"));

        back = findViewById(ResUtils.getResId(this,"ntunisdk_scanner_toolbar_back", "id"));
        title = findViewById(ResUtils.getResId(this,"ntunisdk_scanner_toolbar_title", "id"));

        // Longer load timeout than the dialog's 2000.
        mContentWebView.setTimeout(3000);
        mContentWebView.setNeedShowButton(false);
        mContentWebView.setSupportClearFocus(true);
        mContentWebView.setHTMLProtocol(false);
        mContentWebView.initWebView();
        //返回按钮
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes without setting a result, so the dialog that started this page stays
                // open.
                mContentWebView.destroy();
                finish();
            }
        });
        //回调处理
        mContentWebView.setWebBridgeCallback(new CmpWebViewBridge.Callback() {
            @Override
            public void callback(JSONObject json, String jsMethod) {
                UniSdkUtils.d(TAG,"setWebBridgeCallback.callback: "+json.toString()+", jsMethod:"+jsMethod);
                if ("cmpOnUpdateConsent".equals(jsMethod)){
                    //同意操作
                    CmpDataUtil.handleCallback(CmpFullscreenActivity.this, json);
                    // isConfirm true together with RESULT_OK is what makes CmpDialogActivity close
                    // itself as well.
                    Intent intent = new Intent();
                    intent.putExtra("isConfirm",true);
                    setResult(RESULT_OK, intent);

                    mContentWebView.destroy();
                    finish();
                } else if ("onPageError".equals(jsMethod)) {
                    // An error closes this page without a result; the dialog stays open and does
                    // not fall back to native content.
                    LoadingDialog.getInstance(CmpFullscreenActivity.this).dismiss();
                    mContentWebView.destroy();
                    finish();
                } else if ("openBrowser".equals(jsMethod)){
                    String webUrl = json.optString("webUrl", "");
                    if (!TextUtils.isEmpty(webUrl)){
                        openBrowser(CmpFullscreenActivity.this, webUrl);
                    }
                }else if ("getTitle".equals(jsMethod)){
                    // The toolbar title changes only when the page sends a non-empty title.
                    if (!TextUtils.isEmpty(json.optString("title"))){
                        title.setText(json.optString("title"));
                    }
                } else if ("client_log".equals(jsMethod)){
                    CmpDataUtil.getCallback().onFinish(json);
                }
            }
        });

        // Without a URL the page closes before loading anything.
        if (TextUtils.isEmpty(webUrl)) {
            LoadingDialog.getInstance(this).dismiss();
            finish();
            return;
        }
        mContentWebView.loadUrl(webUrl);
    }

    /**
     * Destroys the web view on every exit, including the empty-URL exit that does not call destroy
     * itself.
     */
    @Override
    protected void onDestroy() {
        mContentWebView.destroy();
        super.onDestroy();
    }


    /**
     * 打开浏览器中浏览H5内容
     */
    public void openBrowser(Activity activity, String url) {
        // Works like the dialog's openBrowser: failures such as a null URL or no app to handle it
        // are only logged.
        UniSdkUtils.d(TAG, "openBrowser:" + url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
            activity.startActivity(intent);
        } catch (Exception ex) {
            UniSdkUtils.d(TAG, "openBrowser.Exception:" + ex.getMessage());
        }
    }
}
