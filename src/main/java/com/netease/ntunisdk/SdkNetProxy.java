/*
 * A minimal UniSDK channel under the key netproxy. It reports init as finished at once and leaves
 * login, logout, order checks and the other account calls empty. Its constructor sets two
 * inner-mode props on itself.
 */
package com.netease.ntunisdk;

import android.content.Context;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

/**
 * SDK框架渠道接入方式：SdkNetProxy<br>
 * <b>接入渠道：</b><br>
 * 1、使用netproxy为Key获取相关信息<br>
 * Its presence lets com.netease.unisdk.netproxy send HTTP through the game (NetProxyManager.checkUniEnv).
 */
public class SdkNetProxy extends SdkBase {

    public SdkNetProxy(Context ctx) {
        super(ctx);
        // Stored in this channel's own props as the string "1", so getPropInt reads 1 here without
        // falling back to the main channel.
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public String getChannel() {
        return "netproxy";
    }

    @Override
    public String getSDKVersion() {
        return "1.0.0";
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // Reports code 0 synchronously on the caller's thread, before init returns.
        listener.finishInit(0);
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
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
    public void openManager() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }
}
