package com.netease.ntunisdk.util;

/** Counts how many times a billing callback has come back. */
public class Count {
    private int times = 0;

    public void plusTimes() {
        times++;
    }

    public int getTimes() {
        return times;
    }
}
