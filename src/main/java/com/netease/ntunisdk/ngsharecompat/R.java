package com.netease.ntunisdk.ngsharecompat;

public final class R {

    public static final class style {
        public static final int NeteaseUniSDK = 0x7f0f02fd;
        public static final int NeteaseUniSDK_AlertDialog = 0x7f0f030a;
        public static final int NeteaseUniSDK_AntiAddiction = 0x7f0f02fe;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme = 0x7f0f02ff;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme_H13 = 0x7f0f0300;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme_H15 = 0x7f0f0301;
        public static final int NeteaseUniSDK_FontTheme = 0x7f0f0302;
        public static final int NeteaseUniSDK_FontTheme_H15 = 0x7f0f0303;
        public static final int NeteaseUniSDK_FontTheme_H16 = 0x7f0f0304;
        public static final int NeteaseUniSDK_Shadow = 0x7f0f0305;
        public static final int NeteaseUniSDK_Shadow_02 = 0x7f0f0306;
        public static final int NeteaseUniSDK_Window = 0x7f0f0307;
        public static final int NeteaseUniSDK_Window_02 = 0x7f0f0308;
        public static final int NeteaseUniSDK_Window_02_Dialog = 0x7f0f0309;
        public static final int unisdk_webview_dialog = 0x7f0f0178;
    }

    public static final class string {
        public static final int unisdk_alert_dialog_info = 0x7f0e0088;
        public static final int unisdk_alert_dialog_positive = 0x7f0e0089;
        public static final int unisdk_alert_dialog_tips = 0x7f0e008a;
        public static final int unishare_compat_float_again_to_back = 0x7f0e0297;
        public static final int unishare_compat_float_agree = 0x7f0e0298;
        public static final int unishare_compat_float_message = 0x7f0e0299;
        public static final int unishare_compat_float_reject = 0x7f0e029a;
        public static final int unishare_compat_noapp_btn_download = 0x7f0e029b;
        public static final int unishare_compat_noapp_message = 0x7f0e029c;
        public static final int unishare_compat_noapp_title = 0x7f0e029d;
    }

    public static final class layout {
        public static final int unisdk_alert_dialog_view = 0x7f0c0038;
        public static final int unisdk_webview_progressdialog = 0x7f0c003a;
    }

    public static final class id {
        public static final int progressBar1 = 0x7f090086;
        public static final int unisdk__alert_btn_divider = 0x7f0900e8;
        public static final int unisdk__alert_dialog_footer = 0x7f0900e9;
        public static final int unisdk__alert_dialog_selector = 0x7f0900ea;
        public static final int unisdk__alert_message = 0x7f0900eb;
        public static final int unisdk__alert_negative = 0x7f0900ec;
        public static final int unisdk__alert_positive = 0x7f0900ed;
        public static final int unisdk__alert_title = 0x7f0900ee;
    }

    public static final class drawable {
        public static final int unisdk_alert_dialog__img_bg = 0x7f080087;
        public static final int unisdk_alert_dialog__negative_btn = 0x7f080088;
        public static final int unisdk_alert_dialog__negative_btn_normal = 0x7f080089;
        public static final int unisdk_alert_dialog__negative_btn_pressed = 0x7f08008a;
        public static final int unisdk_alert_dialog__positive_btn = 0x7f08008b;
        public static final int unisdk_alert_dialog__positive_btn_normal = 0x7f08008c;
        public static final int unisdk_alert_dialog__positive_btn_pressed = 0x7f08008d;
        public static final int unisdk_webview_close = 0x7f08008e;
        public static final int unishare_compat_floating_circle = 0x7f0802ce;
    }

    public static final class dimen {
        public static final int unisdk__anti_addiction_dialog_width = 0x7f070079;
        public static final int unisdk__anti_addiction_font_13 = 0x7f07007a;
        public static final int unisdk__anti_addiction_font_15 = 0x7f07007b;
        public static final int unisdk__btn_02_height = 0x7f07007c;
        public static final int unisdk__btn_02_width = 0x7f07007d;
        public static final int unisdk__dialog_content_max_height = 0x7f07007e;
        public static final int unisdk__font_h15 = 0x7f07007f;
        public static final int unisdk__font_h16 = 0x7f070080;
        public static final int unisdk__shadow_btn_02_landscape_height = 0x7f070081;
        public static final int unisdk__space_10 = 0x7f070082;
        public static final int unisdk__space_15 = 0x7f070083;
        public static final int unisdk__space_20 = 0x7f070084;
        public static final int unisdk__space_5 = 0x7f070085;
        public static final int unisdk__space_53 = 0x7f070086;
        public static final int unisdk__space_6 = 0x7f070087;
        public static final int unisdk__space_9 = 0x7f070088;
        public static final int unisdk__window_inner_02_height = 0x7f070089;
        public static final int unisdk__window_inner_02_width = 0x7f07008a;
    }

    public static final class color {
        public static final int unisdk__anti_addiction_font_13 = 0x7f06005b;
        public static final int unisdk__anti_addiction_font_15 = 0x7f06005c;
        public static final int unisdk__font_h15 = 0x7f06005d;
        public static final int unisdk__font_h15_pressed = 0x7f06005e;
        public static final int unisdk__font_h16 = 0x7f06005f;
        public static final int unisdk__transparent = 0x7f060060;
        public static final int unisdk_alert_dialog__selector_font_h15 = 0x7f060061;
    }

    public static final class bool {
        public static final int unisdk__config_landscape = 0x7f050005;
        public static final int unisdk_common_isTablet = 0x7f050006;
    }

    public static final class xml {
        public static final int sharecompat_file_paths = 0x7f11000b;
    }
}
