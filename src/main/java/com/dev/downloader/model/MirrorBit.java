package com.dev.downloader.model;

/**
 * The mirrors a file has already used, one bit per mirror index.
 */
public class MirrorBit {
    private long bits = 0L;

    public void set(short index) {
        bits |= 1L << index;
    }

    public boolean get(short index) {
        return 0 != (bits & (1L << index));
    }
}
