/*
 * Holds the languages that the scan screen and its requests can use; each one carries the tag sent
 * as the lang argument.
 */
package com.netease.mpay.oversea.scan;

import java.util.Locale;

public class MpayConfig {

    /**
     * 扫码界面和接口使用的语言
     */
    public enum GameLanguage {
        ZH_CN("zh-CN"),
        ZH_TW("zh-TW"),
        EN("en"),
        JA("ja"),
        KO("ko");

        public final String tag; // 接口参数 lang 的值

        GameLanguage(String tag) {
            this.tag = tag;
        }

        public Locale getLocale() {
            // The tag is parsed as a BCP 47 language tag, so "zh-TW" gives a Locale with language
            // zh and country TW.
            return Locale.forLanguageTag(tag);
        }
    }
}
