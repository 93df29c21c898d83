/*
 * Applies NFKC Unicode normalization, which folds compatibility forms such as full-width letters
 * into their plain forms. Null and empty input pass through unchanged, and a failure returns the
 * input after an info log.
 */
package com.netease.environment.utils;

import java.text.Normalizer;

public class UnicodeUtils {
    private static final String TAG = "UnicodeUtils";
    public static String normalize(String target) {
        String result = target;
        if (target == null || target.isEmpty()) {
            return result;
        }
        try {
            result = Normalizer.normalize(target, Normalizer.Form.NFKC);
        } catch (Exception e) {
            LogUtils.info(TAG, "fail to normalize : " + e.getMessage());
        }

        return result;
    }
}
