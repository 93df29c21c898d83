/*
 * Gives channels one shared ExtendFuncManager for extend calls. A request whose "channel" names
 * the calling SdkBase's channel is answered through extendFuncCall with the same JSON object after
 * ExtendCode.formatResult has been applied, so the game gets its own fields back. The onResume and
 * onActivityResult hooks do nothing.
 */
package com.netease.ntunisdk.extend;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.ExtendCode;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

/**
 * extend 模块的分发：按 methodId 处理扩展方法<br>
 * 目前没有扩展方法：发给本渠道的每个 methodId 都以 NO_EXIST_METHOD 回调给游戏，发给其他渠道的不处理
 */
public class ExtendFuncManager {

    private static final String TAG = "ExtendFuncManager";

    private static ExtendFuncManager sInstance = null;

    private ExtendFuncManager() {

    }

    /**
     * Created on first call; the method is synchronized, so concurrent first calls share one
     * instance.
     */
    public static synchronized ExtendFuncManager getInstance() {
        if (sInstance == null) {
            sInstance = new ExtendFuncManager();
        }
        return sInstance;
    }

    public void onResume(SdkBase sdkBase, Context context) {

    }

    public void extendFunc(String methodId, JSONObject jsonObject, SdkBase sdkBase, Context context, Object... obj) {
        // The match ignores case, so a request naming "ABC" reaches a channel named "abc".
        if (!sdkBase.getChannel().equalsIgnoreCase(jsonObject.optString("channel"))) {
            return;
        }
        UniSdkUtils.i(TAG, "extendFunc: no extend method " + methodId);
        ExtendCode.formatResult(jsonObject, ExtendCode.NO_EXIST_METHOD);
        sdkBase.extendFuncCall(jsonObject.toString());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdkBase, Context context) {

    }
}
