package com.dev.downloader.utils;

import com.dev.downloader.constant.ThreadMode;

/**
 * Default number of download threads of a job for the global mode.
 */
public class CpuCoreUtil {
    public static int getThreadNum(ThreadMode mode) {
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        switch (mode) {
            case Low:
                return 2;
            case Good:
                return Math.max(4, cores * 2);
            case Performance:
                return Math.max(8, cores * 4);
            case Balance:
            default:
                return Math.max(3, cores);
        }
    }
}
