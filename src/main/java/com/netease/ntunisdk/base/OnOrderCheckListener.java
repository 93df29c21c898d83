package com.netease.ntunisdk.base;

// The game's listener for an order's result.
public interface OnOrderCheckListener {
    void orderCheckDone(OrderInfo orderInfo);
}
