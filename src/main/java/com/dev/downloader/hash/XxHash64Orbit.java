/*
 * Wraps lz4-java's streaming 64-bit xxHash with the given seed. The result is formatted as 16
 * lowercase hex digits, zero-padded, and a negative long prints as its unsigned value, so every
 * digest has the same length.
 */
package com.dev.downloader.hash;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

/**
 * @brief Orbit imp of XxHash64 xxHashing (lz4-java)
 */
public class XxHash64Orbit extends XxHashingImpl {

    private final StreamingXXHash64 hash64;

    public XxHash64Orbit(final int seed) {
        super(seed);
        this.hash64 = XXHashFactory.fastestJavaInstance().newStreamingHash64(seed);
    }

    @Override
    public void update(byte[] buf, int offset, int len) {
        this.hash64.update(buf, offset, len);
    }

    @Override
    public String getResult() {
        return String.format("%016x", hash64.getValue());
    }
}
