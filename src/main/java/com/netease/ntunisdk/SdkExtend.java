/*
 * SDK channel "extend" that runs in double-channel, no-pay mode with a fixed local login. Login
 * stores constant UIN and SESSION values and reports success. Extension calls, resumes and
 * activity results are forwarded to the ExtendFuncManager singleton along with this instance and
 * its context. Resume and restart events also feed ExtendStartupRecord, so buffered launch timings
 * are flushed and background-to-foreground intervals can be measured.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.extend.ExtendFuncManager;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SdkExtend接入方式<br>
 * <b>接入渠道：</b><br>
 * 1、使用extend为Key获取相关信息
 */
public class SdkExtend extends SdkBase {

    private static final String TAG = "SdkExtend";
    
    private static final String CHANNEL = "extend";
    
    private static final String SDK_VERSION = "1.0.5";
  
    public SdkExtend(Context ctx) {
        super(ctx);
        // These modes are recorded as int props with value 1, while SdkDownload sets the same
        // names as features.
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1); // - 双渠道模式
        setPropInt("INNER_MODE_NO_PAY", 1); // - 无支付模式
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void init(OnFinishInitListener listener) {
        //-- 设置有分享功能
        setFeature("FEATURE_HAS_SHARE", true);
        
        UniSdkUtils.d(TAG, "init...");

        //-- 初始化完成
        listener.finishInit(0);
    }

    /**
     * Stores fixed UIN and SESSION strings and login state 1, then reports result code 0. The
     * getters below return these values only while hasLogin is true.
     */
    @Override
    public void login() {
        //-- 设置UID
        setPropStr("UIN", "SdkExtendUid");
        //-- 设置SESSION
        setPropStr("SESSION", "SdkExtendSession");
        //-- 设置登录状态
        setPropInt("LOGIN_STAT", 1);
        //-- 通知登录成功
        loginDone(0);
    }

    @Override
    public void logout() {

    }

    @Override
    public String getLoginUid() {
        // When not logged in this returns an empty uid, while getLoginSession returns "not_login".
        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }

    }

    @Override
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }
    
    @Override
    public void sdkOnResume() {
        // Flushes props that ExtendStartupRecord buffered while SdkMgr was unavailable, before the
        // extension manager sees the resume.
        ExtendStartupRecord.rewrite();
        ExtendFuncManager.getInstance().onResume(this, myCtx);
    }

    @Override
    public void sdkOnRestart() {
        // Supplies ExtendStartupRecord's restart mark, which the next process resume turns into a
        // background-to-foreground interval.
        ExtendStartupRecord.onRestart();
    }

    @Override
    public void extendFunc(String jsonData)
    {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonData);
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // methodId selects the handler in ExtendFuncManager, and the whole parsed object is
            // passed along so the handler can read its own fields. Invalid JSON is printed and
            // dropped.
            String methodId = jsonObject.optString("methodId");
            ExtendFuncManager.getInstance().extendFunc(methodId, jsonObject, SdkExtend.this, myCtx);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void extendFunc(String jsonData, Object... obj) {

        UniSdkUtils.i(TAG, "extendFunc: " + jsonData + ", " + Arrays.toString(obj));
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String methodId = jsonObject.optString("methodId");
            // Same dispatch as the single-argument form, with the extra objects passed through
            // unchanged.
            ExtendFuncManager.getInstance().extendFunc(methodId, jsonObject, SdkExtend.this, myCtx, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void share(ShareInfo shareObj) {
        
    }

    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {
        // Share channel 308 maps to this SDK's channel name, and every other channel maps to an
        // empty string.
        switch (shareInfo.getShareChannel()) {
            case 308:
                return getChannel();
        }
        return "";
    }


    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        ExtendFuncManager.getInstance().onActivityResult(requestCode, resultCode, data, SdkExtend.this, myCtx);
    }

}
