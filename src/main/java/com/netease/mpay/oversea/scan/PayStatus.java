package com.netease.mpay.oversea.scan;

/**
 * 游戏内的支付结果, 以 ordinal 作为 status 传给支付确认接口
 */
public enum PayStatus {
    FAILURE,
    SUCCESS
}
