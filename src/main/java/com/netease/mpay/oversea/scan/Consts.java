/*
 * Process-wide settings: fixed SDK identifiers and mutable static fields that CodeScannerApi fills
 * and the tasks read.
 */
package com.netease.mpay.oversea.scan;

public class Consts {
    public static final String SDK_NAME = "NetEaseQRScanner";
    public static final String SDK_VERSION = "1.7.1";           // 对外版本主版本
    /**
     * Prefixes "a" to SDK_VERSION.
     */
    public static final String VERSION_CODE = "a" + SDK_VERSION;//对外版本,带前缀的版本号

    public static String LOGIN_CHANNEL = null; //登录渠道
    public static String APP_CHANNEL = null; //游戏包渠道
    public static String APP_ID = null; // 游戏ID
    public static String UDID = null;

    // 默认的服务器地址
    static final String PRODUCTION_DEFAULT_HOST = "https://qr.scanner.example";
    /**
     * Non-final, so the base host can be changed at run time.
     */
    public static String API_PREFIX = PRODUCTION_DEFAULT_HOST;
    /**
     * 手机类型限制最大位数
     */
    public final static int DEVICE_TYPE_LIMIT = 50;


    public static String QRCODE_UUID;               // 二维码扫描传递的Uuid，用来标示扫码行为唯一的Id
    public static String CONFIRM_PAY_URL;           // 二维码请求认证时候，返回的支付确认接口地址
    /**
     * Matches http or https URLs whose host ends in one of three listed .com domains, followed by
     * a slash.
     */
    public static final String SCAN_REG = "https?://.*\\.(easebar|163|netease)\\.com/";
    public static MpayConfig.GameLanguage language =MpayConfig.GameLanguage.EN; // API语言
}
