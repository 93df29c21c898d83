package com.dev.downloader.hash;

/**
 * Base of the Orbit xxHash implementations.
 */
public abstract class XxHashingImpl implements XxHashingInterface {
    protected final int seed;

    protected XxHashingImpl(int seed) {
        this.seed = seed;
    }
}
