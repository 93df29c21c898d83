package com.netease.ntunisdk.base;

// The game's listener for the logout result (0: success).
public interface OnLogoutDoneListener {
    void logoutDone(int code);
}
