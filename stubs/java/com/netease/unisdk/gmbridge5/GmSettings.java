// Stand-in for the GM page library (com.netease.unisdk.gmbridge5), outside code that fronts NetEase's GM
// service: the settings the GM page is shown with (the channel sets them; GmBridge keeps role and language).
package com.netease.unisdk.gmbridge5;

public class GmSettings {
    public static int ORIENTATION = 0;
    public static int THEME_TRANSLUCENT = 0;
    public static int CUTOUT_MODE_SHORT_EDGES = 0;
    public static int CUTOUT_MARGIN = 0;
    public static int CUTOUT_BLACK_BORDER = 1;
    public static String CUTOUT_BLACK_BORDER_COLOR = "";
    public static String WEBVIEW_BACKGROUND_COLOR = "";
    public static String USERAGENT_EXTEND = "";
    public static String USERAGENT_CHANNEL = "";
    public static String USERAGENT_UDID = "";
    public static int DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN = 0;
    public static int DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO = 0;
    public static int GM_WEBVIEW_SINGLE_PROCESS = 0;
    public static int GM_SHOW_LOADING = 0;
    public static int GM_USE_FONTS = 0;
    public static int ENABLE_UNISDK_PERMISSION_TIPS = 0;
    public static int CAMERA_PERMISSION = 0;
    public static String UNISDK_PERMISSION_TIPS = "";
    public static String UNISDK_PERMISSION_TIPS2 = "";
    public static String UNISDK_GM_PERMISSION_RECORD_TIPS = "";
    public static boolean IS_ENABLE_RTL = false;
    public static String GM_SCHEME_PFEFIX = "";
    public static String WEBVIEW_ORBIT_VERSION = "";
    public static boolean IS_TURN_OFF_SENSOR = false;
    public static String NGWEBVIEW_PARAM = null;
    public static String ROLE_ID = "";
    public static String LANGUAGE = "";
}
