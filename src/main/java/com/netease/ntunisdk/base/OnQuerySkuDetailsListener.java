package com.netease.ntunisdk.base;

import java.util.List;

// The game's listener for the store details of its products.
public interface OnQuerySkuDetailsListener {
    void querySkuDetailsFinished(List<SkuDetailsInfo> skuDetailsList);
}
