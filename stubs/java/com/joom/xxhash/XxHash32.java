package com.joom.xxhash;

import net.jpountz.xxhash.StreamingXXHash32;
import net.jpountz.xxhash.XXHashFactory;

/**
 * Stand-in for joom's xxhash library (streaming XxHash32), handing the work on to lz4-java's xxHash.
 */
public class XxHash32 {

    private final StreamingXXHash32 hash;

    public XxHash32(int seed) {
        hash = XXHashFactory.fastestJavaInstance().newStreamingHash32(seed);
    }

    public void update(byte[] buf, int offset, int len) {
        hash.update(buf, offset, len);
    }

    public int digest() {
        return hash.getValue();
    }
}
