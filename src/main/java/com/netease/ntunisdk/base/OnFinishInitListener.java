package com.netease.ntunisdk.base;

// A channel's init result (0: done).
public interface OnFinishInitListener {
    void finishInit(int code);
}
