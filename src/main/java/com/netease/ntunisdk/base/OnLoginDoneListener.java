package com.netease.ntunisdk.base;

// The game's listener for the login result (0: success).
public interface OnLoginDoneListener {
    void loginDone(int code);
}
