package com.dev.downloader.constant;

/**
 * Where a finished file came from.
 */
public enum Via {
    Network,
    Cache,
    Disk
}
