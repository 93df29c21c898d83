package com.netease.mpay.oversea.scan;

/**
 * 扫码操作完成后的回调
 */
public interface ScannerCallback {

    /**
     * 用户取消, 或二维码无效、过期、请求出错
     */
    void onScannerCancel();

    /**
     * 用户确认了登录
     * @param data 二维码的 data 信息
     */
    void onScannerLoginSuccess(String data);

    /**
     * 扫到支付码, 游戏完成支付后调用 CodeScannerApi.confirmPay
     * @param data 二维码的 data 信息
     */
    void onScannerNeedPay(String data);
}
