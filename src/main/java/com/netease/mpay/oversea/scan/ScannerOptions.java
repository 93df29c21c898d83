/*
 * Options that the game supplies for scanning; the callback receives QR codes that do not belong
 * to this SDK.
 */
package com.netease.mpay.oversea.scan;

/**
 * 游戏方提供的扫码选项
 */
public class ScannerOptions {

    /**
     * 不是本 SDK 的二维码时, 交给游戏处理
     */
    public interface ScannerExtQrCodeCallback {
        void onFetchQrCode(String qrCode);
    }

    public ScannerExtQrCodeCallback scannerExtQrCodeCallback;
}
