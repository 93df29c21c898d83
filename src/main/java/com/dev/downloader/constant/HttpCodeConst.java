/*
 * Holds two static HTTP status code sets, checked by membership: 416 and 304 in one, 401 in the
 * other.
 */
package com.dev.downloader.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class HttpCodeConst {
    // 白名单，即遇到了能继续下载的回包
    public static HashSet<Integer> white = new HashSet<>(Arrays.asList(
            416,
            304
    ));

    // 黑名单，即遇到了不能继续下载的回包
    public static HashSet<Integer> black = new HashSet<>(Collections.singletonList(
            401
    ));
}
