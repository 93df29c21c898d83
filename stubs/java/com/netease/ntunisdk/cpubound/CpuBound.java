package com.netease.ntunisdk.cpubound;

/**
 * Stand-in for the UniSDK cpubound device library, which binds the calling thread to the lower or higher
 * CPU cores through a native library. No such library runs here: it answers that it did not bind.
 */
public class CpuBound {

    public static boolean bindToLowerCpu() {
        return false;
    }

    public static boolean bindToHigherCpu() {
        return false;
    }
}
