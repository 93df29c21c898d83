package com.netease.ntunisdk.modules.applicationlifecycle;

public final class R {
	private R(){}

	public static final class string {
		private string(){}

		public static final int export_ef_alert_cancel = 0x7f0e0025;
		public static final int export_ef_alert_confirm = 0x7f0e0026;
		public static final int export_ef_alert_message = 0x7f0e0027;
		public static final int export_ef_alert_title = 0x7f0e0028;
		public static final int unisdk_alert_dialog_info = 0x7f0e0088;
		public static final int unisdk_alert_dialog_positive = 0x7f0e0089;
		public static final int unisdk_alert_dialog_tips = 0x7f0e008a;
	}

	public static final class bool {
		private bool() {}

		public static final int unisdk__config_landscape = 0x7f050005;
		public static final int unisdk_common_isTablet = 0x7f050006;
	}

	public static final class array {
		private array() {}

		public static final int unisdk_country_codes = 0x7f030000;
	}

	public static final class color {
		private color() {}

		public static final int unisdk__anti_addiction_font_13 = 0x7f06005b;
		public static final int unisdk__anti_addiction_font_15 = 0x7f06005c;
		public static final int unisdk__font_h15 = 0x7f06005d;
		public static final int unisdk__font_h15_pressed = 0x7f06005e;
		public static final int unisdk__font_h16 = 0x7f06005f;
		public static final int unisdk__transparent = 0x7f060060;
		public static final int unisdk_alert_dialog__selector_font_h15 = 0x7f060061;
	}

	public static final class dimen {
		private dimen() {}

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

	public static final class drawable {
		private drawable() {}

		public static final int uni_comm_btn = 0x7f080079;
		public static final int uni_comm_form_bkg = 0x7f08007a;
		public static final int uni_comm_ibtn_close = 0x7f08007b;
		public static final int uni_comm_ibtn_eyes = 0x7f08007c;
		public static final int uni_comm_ic_account = 0x7f08007d;
		public static final int uni_comm_ic_close_normal = 0x7f08007e;
		public static final int uni_comm_ic_close_pressed = 0x7f08007f;
		public static final int uni_comm_ic_delete = 0x7f080080;
		public static final int uni_comm_ic_eye_close = 0x7f080081;
		public static final int uni_comm_ic_eye_open = 0x7f080082;
		public static final int uni_comm_ic_password = 0x7f080083;
		public static final int uni_comm_tiffany_bkg_normal = 0x7f080084;
		public static final int uni_comm_tiffany_bkg_pressed = 0x7f080085;
		public static final int uni_comm_white_bkg = 0x7f080086;

		public static final int unisdk_alert_dialog__img_bg = 0x7f080087;
		public static final int unisdk_alert_dialog__negative_btn = 0x7f080088;
		public static final int unisdk_alert_dialog__negative_btn_normal = 0x7f080089;
		public static final int unisdk_alert_dialog__negative_btn_pressed = 0x7f08008a;
		public static final int unisdk_alert_dialog__positive_btn = 0x7f08008b;
		public static final int unisdk_alert_dialog__positive_btn_normal = 0x7f08008c;
		public static final int unisdk_alert_dialog__positive_btn_pressed = 0x7f08008d;

		public static final int unisdk_webview_close = 0x7f08008e;
	}

	public static final class id {
		private id() {}

		public static final int uni_comm_tv_product_info = 0x7f0900e4;
		public static final int uni_comm_tv_price = 0x7f0900e3;
		public static final int uni_comm_tv_pid = 0x7f0900e2;

		public static final int uni_comm_tv_usrinfo = 0x7f0900e5;
		public static final int uni_comm_tv_usrinfo_title = 0x7f0900e6;
		public static final int uni_comm_tv_apis1 = 0x7f0900e0;
		public static final int uni_comm_tv_apis2 = 0x7f0900e1;

		public static final int unisdk__alert_dialog_footer = 0x7f0900e9;
		public static final int unisdk__alert_dialog_selector = 0x7f0900ea;

		public static final int progressBar1 = 0x7f090086;

		public static final int unisdk__alert_btn_divider = 0x7f0900e8;
		public static final int unisdk__alert_message = 0x7f0900eb;
		public static final int unisdk__alert_negative = 0x7f0900ec;
		public static final int unisdk__alert_positive = 0x7f0900ed;
		public static final int unisdk__alert_title = 0x7f0900ee;

		public static final int uni_comm_btn_exit = 0x7f0900c7;
		public static final int uni_comm_btn_login = 0x7f0900c8;
		public static final int uni_comm_btn_order_fail = 0x7f0900c9;
		public static final int uni_comm_btn_order_suc = 0x7f0900ca;
		public static final int uni_comm_btn_order_unknown = 0x7f0900cb;
		public static final int uni_comm_btn_protocol_agree = 0x7f0900cc;
		public static final int uni_comm_btn_protocol_confirm = 0x7f0900cd;
		public static final int uni_comm_btn_protocol_reject = 0x7f0900ce;
		public static final int uni_comm_btn_todo = 0x7f0900cf;
		public static final int uni_comm_edit_account = 0x7f0900d0;
		public static final int uni_comm_edit_psw = 0x7f0900d1;
		public static final int uni_comm_ibtn_cancel_apis = 0x7f0900d2;
		public static final int uni_comm_ibtn_cancel_exit = 0x7f0900d3;
		public static final int uni_comm_ibtn_cancel_manager = 0x7f0900d4;
		public static final int uni_comm_ibtn_cancel_protocol = 0x7f0900d5;
		public static final int uni_comm_ibtn_cancel_usrinfo = 0x7f0900d6;
		public static final int uni_comm_ic_account_left = 0x7f0900d7;
		public static final int uni_comm_ic_account_right = 0x7f0900d8;
		public static final int uni_comm_ic_cancel_login = 0x7f0900d9;
		public static final int uni_comm_ic_cancel_pay = 0x7f0900da;
		public static final int uni_comm_ic_psw_left = 0x7f0900db;
		public static final int uni_comm_ic_psw_right = 0x7f0900dc;
		public static final int uni_comm_id_apis = 0x7f0900dd;
		public static final int uni_comm_id_logout = 0x7f0900de;
		public static final int uni_comm_id_orders = 0x7f0900df;
	}

	public static final class layout {
		private layout(){}

		public static final int uni_comm_apis = 0x7f0c0031;
		public static final int uni_comm_exit = 0x7f0c0032;
		public static final int uni_comm_login = 0x7f0c0033;
		public static final int uni_comm_manager = 0x7f0c0034;
		public static final int uni_comm_pay = 0x7f0c0035;
		public static final int uni_comm_protocol = 0x7f0c0036;
		public static final int uni_comm_uerinfo = 0x7f0c0037;

		public static final int unisdk_alert_dialog_view = 0x7f0c0038;

		public static final int unisdk_login_loading_progressdialog = 0x7f0c0039;

		public static final int unisdk_webview_progressdialog = 0x7f0c003a;
	}

	public static final class style {
		private style(){}

		public static final int UniAlertDialog = 0x7f0f011e;

		public static final int UniAlertDialog_AlertDialog = 0x7f0f012b;

		public static final int UniAlertDialog_AntiAddiction = 0x7f0f011f;

		public static final int UniAlertDialog_AntiAddiction_FontTheme = 0x7f0f0120;

		public static final int UniAlertDialog_AntiAddiction_FontTheme_H13 = 0x7f0f0121;

		public static final int UniAlertDialog_AntiAddiction_FontTheme_H15 = 0x7f0f0122;

		public static final int UniAlertDialog_FontTheme = 0x7f0f0123;

		public static final int UniAlertDialog_FontTheme_H15 = 0x7f0f0124;
		public static final int UniAlertDialog_FontTheme_H16 = 0x7f0f0125;

		public static final int UniAlertDialog_Shadow = 0x7f0f0126;

		public static final int UniAlertDialog_Shadow_02 = 0x7f0f0127;

		public static final int UniAlertDialog_Window = 0x7f0f0128;
		public static final int UniAlertDialog_Window_02 = 0x7f0f0129;
		public static final int UniAlertDialog_Window_02_Dialog = 0x7f0f012a;

		public static final int UniCommTransparent = 0x7f0f012c;

		public static final int unisdk_webview_dialog = 0x7f0f0178;
	}
}
