/*
 * Returns the class name for a page key by exact, case-sensitive string comparison. Keys that
 * match no branch, including the empty string, fall back to cc_2. A null key throws
 * NullPointerException, because equals is called on it.
 */
package com.netease.mpay.oversea;

public class PageClasses {
    public static String getClassName(String string) {
        if (string.equals("home")) {
            return a4.class.getName();
        } else if (string.equals("switch")) {
            return oa.class.getName();
        } else if (string.equals("new_game")) {
            return q6.class.getName();
        } else if (string.equals("bind")) {
            return i0.class.getName();
        } else if (string.equals("navigation")) {
            return ra.class.getName();
        } else if (string.equals("loading")) {
            return h5.class.getName();
        } else if (string.equals("security_email")) {
            return q9.class.getName();
        } else if (string.equals("restore_account") || string.equals("setting") || string.equals("unbind") || string.equals("security_input_mail") || string.equals("modify")) {
            return t9.class.getName();
        } else if (string.equals("email_update")) {
            return n2.class.getName();
        } else if (string.equals("security_input_code")) {
            return s9.class.getName();
        } else if (string.equals("security_result")) {
            return v9.class.getName();
        } else if (string.equals("restore_set_pwd")) {
            return w9.class.getName();
        } else if (string.equals("lvu_age_stage")) {
            return u4.class.getName();
        } else if (string.equals("lvu_person_info")) {
            return a5.class.getName();
        } else {
            return cc_2.class.getName();
        }
    }
}
