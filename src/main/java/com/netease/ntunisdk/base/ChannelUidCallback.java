package com.netease.ntunisdk.base;

import android.app.Activity;

import com.netease.ntunisdk.base.utils.HTTPCallback;

final class SdkBaseClosure157 implements HTTPCallback {
    final SdkBase base;
    final int code;

    SdkBaseClosure157(SdkBase sdkBase, int i) {
        base = sdkBase;
        code = i;
    }

    @Override
    public final boolean processResult(final String result, final String errInfo) {
        if (base.myCtx != null) {
            ((Activity)base.myCtx).runOnUiThread(new ChannelUidResultRunnable(this, result));
        }
        return false;
    }
}
