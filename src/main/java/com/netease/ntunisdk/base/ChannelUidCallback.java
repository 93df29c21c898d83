/*
 * Hands the response text to a ChannelUidResultRunnable on the UI thread of the channel's context,
 * which must be an Activity for the cast to work. errInfo is not passed on, and nothing runs when
 * myCtx is null.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;

import com.netease.ntunisdk.base.utils.HTTPCallback;

final class ChannelUidCallback implements HTTPCallback {
    final SdkBase base;
    final int code;

    ChannelUidCallback(SdkBase sdkBase, int code) {
        base = sdkBase;
        this.code = code;
    }

    @Override
    public final boolean processResult(final String result, final String errInfo) {
        if (base.myCtx != null) {
            ((Activity)base.myCtx).runOnUiThread(new ChannelUidResultRunnable(this, result));
        }
        return false;
    }
}
