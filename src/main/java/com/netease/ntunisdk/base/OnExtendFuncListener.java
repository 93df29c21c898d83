package com.netease.ntunisdk.base;

// The game's listener for the JSON messages the channels send it (extendFuncCall).
public interface OnExtendFuncListener {
    void onExtendFuncCall(String jsonData);
}
