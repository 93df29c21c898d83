package com.netease.neox.crashhunter;

public final class R {
    private R() {}

    public static final class array {
        public static final int unisdk_country_codes = 2130903040;

        private array() {}
    }
    public static final class bool {
        public static final int nxcrashhunter_delay_start;
        public static final int unisdk__config_landscape = 2131034117;
        public static final int unisdk_common_isTablet = 2131034118;

        static {
            nxcrashhunter_delay_start = 2131034114;
        }

        private bool() {}
    }
    public static final class color {
        public static final int unisdk__anti_addiction_font_13 = 2131099739;
        public static final int unisdk__anti_addiction_font_15 = 2131099740;
        public static final int unisdk__font_h15 = 2131099741;
        public static final int unisdk__font_h15_pressed = 2131099742;
        public static final int unisdk__font_h16 = 2131099743;
        public static final int unisdk__transparent = 2131099744;
        public static final int unisdk_alert_dialog__selector_font_h15 = 2131099745;

        private color() {}
    }
    public static final class dimen {
        public static final int unisdk__anti_addiction_dialog_width = 2131165305;
        public static final int unisdk__anti_addiction_font_13 = 2131165306;
        public static final int unisdk__anti_addiction_font_15 = 2131165307;
        public static final int unisdk__btn_02_height = 2131165308;
        public static final int unisdk__btn_02_width = 2131165309;
        public static final int unisdk__dialog_content_max_height = 2131165310;
        public static final int unisdk__font_h15 = 2131165311;
        public static final int unisdk__font_h16 = 2131165312;
        public static final int unisdk__shadow_btn_02_landscape_height = 2131165313;
        public static final int unisdk__space_10 = 2131165314;
        public static final int unisdk__space_15 = 2131165315;
        public static final int unisdk__space_20 = 2131165316;
        public static final int unisdk__space_5 = 2131165317;
        public static final int unisdk__space_53 = 2131165318;
        public static final int unisdk__space_6 = 2131165319;
        public static final int unisdk__space_9 = 2131165320;
        public static final int unisdk__window_inner_02_height = 2131165321;
        public static final int unisdk__window_inner_02_width = 2131165322;

        private dimen() {}
    }
    public static final class drawable {
        public static final int uni_comm_btn = 2131230841;
        public static final int uni_comm_form_bkg = 2131230842;
        public static final int uni_comm_ibtn_close = 2131230843;
        public static final int uni_comm_ibtn_eyes = 2131230844;
        public static final int uni_comm_ic_account = 2131230845;
        public static final int uni_comm_ic_close_normal = 2131230846;
        public static final int uni_comm_ic_close_pressed = 2131230847;
        public static final int uni_comm_ic_delete = 2131230848;
        public static final int uni_comm_ic_eye_close = 2131230849;
        public static final int uni_comm_ic_eye_open = 2131230850;
        public static final int uni_comm_ic_password = 2131230851;
        public static final int uni_comm_tiffany_bkg_normal = 2131230852;
        public static final int uni_comm_tiffany_bkg_pressed = 2131230853;
        public static final int uni_comm_white_bkg = 2131230854;
        public static final int unisdk_alert_dialog__img_bg = 2131230855;
        public static final int unisdk_alert_dialog__negative_btn = 2131230856;
        public static final int unisdk_alert_dialog__negative_btn_normal = 2131230857;
        public static final int unisdk_alert_dialog__negative_btn_pressed = 2131230858;
        public static final int unisdk_alert_dialog__positive_btn = 2131230859;
        public static final int unisdk_alert_dialog__positive_btn_normal = 2131230860;
        public static final int unisdk_alert_dialog__positive_btn_pressed = 2131230861;
        public static final int unisdk_webview_close = 2131230862;

        private drawable() {}
    }
    public static final class id {
        public static final int progressBar1 = 2131296390;
        public static final int uni_comm_btn_exit = 2131296455;
        public static final int uni_comm_btn_login = 2131296456;
        public static final int uni_comm_btn_order_fail = 2131296457;
        public static final int uni_comm_btn_order_suc = 2131296458;
        public static final int uni_comm_btn_order_unknown = 2131296459;
        public static final int uni_comm_btn_protocol_agree = 2131296460;
        public static final int uni_comm_btn_protocol_confirm = 2131296461;
        public static final int uni_comm_btn_protocol_reject = 2131296462;
        public static final int uni_comm_btn_todo = 2131296463;
        public static final int uni_comm_edit_account = 2131296464;
        public static final int uni_comm_edit_psw = 2131296465;
        public static final int uni_comm_ibtn_cancel_apis = 2131296466;
        public static final int uni_comm_ibtn_cancel_exit = 2131296467;
        public static final int uni_comm_ibtn_cancel_manager = 2131296468;
        public static final int uni_comm_ibtn_cancel_protocol = 2131296469;
        public static final int uni_comm_ibtn_cancel_usrinfo = 2131296470;
        public static final int uni_comm_ic_account_left = 2131296471;
        public static final int uni_comm_ic_account_right = 2131296472;
        public static final int uni_comm_ic_cancel_login = 2131296473;
        public static final int uni_comm_ic_cancel_pay = 2131296474;
        public static final int uni_comm_ic_psw_left = 2131296475;
        public static final int uni_comm_ic_psw_right = 2131296476;
        public static final int uni_comm_id_apis = 2131296477;
        public static final int uni_comm_id_logout = 2131296478;
        public static final int uni_comm_id_orders = 2131296479;
        public static final int uni_comm_tv_apis1 = 2131296480;
        public static final int uni_comm_tv_apis2 = 2131296481;
        public static final int uni_comm_tv_pid = 2131296482;
        public static final int uni_comm_tv_price = 2131296483;
        public static final int uni_comm_tv_product_info = 2131296484;
        public static final int uni_comm_tv_usrinfo = 2131296485;
        public static final int uni_comm_tv_usrinfo_title = 2131296486;
        public static final int unisdk__alert_btn_divider = 2131296488;
        public static final int unisdk__alert_dialog_footer = 2131296489;
        public static final int unisdk__alert_dialog_selector = 2131296490;
        public static final int unisdk__alert_message = 2131296491;
        public static final int unisdk__alert_negative = 2131296492;
        public static final int unisdk__alert_positive = 2131296493;
        public static final int unisdk__alert_title = 2131296494;

        private id() {}
    }
    public static final class layout {
        public static final int uni_comm_apis = 2131492913;
        public static final int uni_comm_exit = 2131492914;
        public static final int uni_comm_login = 2131492915;
        public static final int uni_comm_manager = 2131492916;
        public static final int uni_comm_pay = 2131492917;
        public static final int uni_comm_protocol = 2131492918;
        public static final int uni_comm_uerinfo = 2131492919;
        public static final int unisdk_alert_dialog_view = 2131492920;
        public static final int unisdk_login_loading_progressdialog = 2131492921;
        public static final int unisdk_webview_progressdialog = 2131492922;

        private layout() {}
    }
    public static final class string {
        public static final int export_ef_alert_cancel = 2131623973;
        public static final int export_ef_alert_confirm = 2131623974;
        public static final int export_ef_alert_message = 2131623975;
        public static final int export_ef_alert_title = 2131623976;
        public static final int neox_root = 2131624021;
        public static final int nxcrashhunter_appkey;
        public static final int nxcrashhunter_engine_version;
        public static final int nxcrashhunter_project;
        public static final int nxcrashhunter_so;
        public static final int nxcrashhunter_upload_url;
        public static final int unisdk_alert_dialog_info = 2131624072;
        public static final int unisdk_alert_dialog_positive = 2131624073;
        public static final int unisdk_alert_dialog_tips = 2131624074;

        static {
            nxcrashhunter_appkey = 2131624032;
            nxcrashhunter_engine_version = 2131624033;
            nxcrashhunter_project = 2131624034;
            nxcrashhunter_so = 2131624035;
            nxcrashhunter_upload_url = 2131624036;
        }

        private string() {}
    }
    public static final class style {
        public static final int UniAlertDialog = 2131689758;
        public static final int UniAlertDialog_AlertDialog = 2131689771;
        public static final int UniAlertDialog_AntiAddiction = 2131689759;
        public static final int UniAlertDialog_AntiAddiction_FontTheme = 2131689760;
        public static final int UniAlertDialog_AntiAddiction_FontTheme_H13 = 2131689761;
        public static final int UniAlertDialog_AntiAddiction_FontTheme_H15 = 2131689762;
        public static final int UniAlertDialog_FontTheme = 2131689763;
        public static final int UniAlertDialog_FontTheme_H15 = 2131689764;
        public static final int UniAlertDialog_FontTheme_H16 = 2131689765;
        public static final int UniAlertDialog_Shadow = 2131689766;
        public static final int UniAlertDialog_Shadow_02 = 2131689767;
        public static final int UniAlertDialog_Window = 2131689768;
        public static final int UniAlertDialog_Window_02 = 2131689769;
        public static final int UniAlertDialog_Window_02_Dialog = 2131689770;
        public static final int UniCommTransparent = 2131689772;
        public static final int unisdk_webview_dialog = 2131689848;

        private style() {}
    }
}
