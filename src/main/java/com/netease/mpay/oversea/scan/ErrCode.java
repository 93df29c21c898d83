/*
 * Holds the server's error codes; isNeedRetry is true only for 1301 (QRCODE_EXPIRED).
 */
package com.netease.mpay.oversea.scan;

/**
 * 服务器返回的错误码 (code)
 */
public class ErrCode {
    /**
     * 二维码已失效, 不能再确认, 需要重新扫码
     */
    public static final int QRCODE_EXPIRED = 1301;

    public static boolean isNeedRetry(int code) {
        return code == QRCODE_EXPIRED;
    }
}
