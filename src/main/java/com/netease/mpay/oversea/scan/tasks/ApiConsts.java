/*
 * Constant key names in two groups: ApiResults for fields expected in server JSON responses,
 * ApiArgs for parameters sent with requests. Values are plain strings, so a key must match the
 * server's field name exactly, including case.
 */
package com.netease.mpay.oversea.scan.tasks;

public class ApiConsts {

    public static class ApiResults {
        public static final String DATA = "data";
        public static final String CONFIG = "config";
        public static final String ERROR_CODE = "code";
        /**
         * Error code and reason use the short keys code and msg, not the constant names.
         */
        public static final String ERROR_REASON = "msg";

        public static final String HELP_URL = "help_url";
        public static final String SCAN_DOMAIN_REGEX = "scan_domain_regex";
        public static final String WEB_TOKEN_PERSIST = "web_token_persist";


        public static final String QR_CODE = "qrcode"; // 用户扫描的目标二维码
        public static final String STATUS = "status"; // web端页面登录状态
        /**
         * Holds the same text as ApiArgs.UUID, so the two groups name the uuid field identically.
         */
        public static final String UUID = "uuid"; // 用户扫描的二维码的标识符

        public static final String APP_DATA = "app_data";
        public static final String NAME = "name"; // 用户昵称
        public static final String TYPE = "type";
        public static final String VERIFY_URL = "verify_url"; // 需要进行身份验证的接口地址
        public static final String CONFIRM_URL = "confirm_url"; // 完成支付后调用的接口地址
        public static final String ALERT_TYPE = "alert_type";
    }

    public static class ApiArgs {
        public static final String LOGIN_CHANNEL = "login_channel"; // 渠道信息
        public static final String APP_CHANNEL = "app_channel"; // 分包渠道信息
        public static final String APP_ID = "app_id";

        public static final String UUID = "uuid"; //  扫码身份的标识符

        public static final String IS_REMEMBER = "is_remember"; // 是否需要记住token信息
        public static final String SDK_LANGUAGE = "lang";
        public static final String CONFIRM_DATA = "confirm_data"; // 支付结果传入值

        public static final String TIME_ZONE = "time_zone"; // 时区信息
        public static final String TIME_OFFSET = "time_offset"; // 时间偏移值

        public static final String CI = "ci";
        public static final String CP = "cp";
        public static final String CV = "cv";
    }

}
