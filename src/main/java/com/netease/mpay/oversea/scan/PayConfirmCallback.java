/*
 * Callback that receives the result of the pay-confirm request.
 */
package com.netease.mpay.oversea.scan;

/**
 * 支付确认接口的回调
 */
public interface PayConfirmCallback {
    void onSuccess();

    void onFailure();
}
