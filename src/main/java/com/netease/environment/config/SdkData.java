/*
 * Static store shared by the review code. It holds the values passed to initSDK and the two rule
 * options set by RegexGetter.parse; the reviews and the log writer read them. Nothing here checks
 * or copies the values.
 */
package com.netease.environment.config;

import android.content.Context;

/**
 * 审核SDK的设置: initSDK给的, 以及游戏规则里带的
 */
public class SdkData {
    private static Context sContext;
    private static String sGameId;
    private static String sSecretKey;
    private static String sHost;
    /**
     * Defaults used until a rules text is parsed: no normalization, and "*" as the replacement
     * text.
     */
    private static boolean sNormalize = false;
    private static String sReplaceData = "*";

    public static void init(Context context, String gameId, String secretKey, String host) {
        sContext = context;
        sGameId = gameId;
        sSecretKey = secretKey;
        sHost = host;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getGameId() {
        return sGameId;
    }

    public static String getSecretKey() {
        return sSecretKey;
    }

    public static String getHost() {
        return sHost;
    }

    /**
     * 规则里的选项: 审核前是否做NFKC归一化, 替换命中内容用的字符串
     */
    public static void setRuleOptions(boolean normalize, String replaceData) {
        sNormalize = normalize;
        sReplaceData = replaceData;
    }

    public static boolean getNormalize() {
        return sNormalize;
    }

    public static String getReplaceData() {
        return sReplaceData;
    }
}
