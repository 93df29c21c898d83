/*
 * Hands out increasing job order numbers from 1, atomically, so no two callers share one.
 */
package com.dev.downloader.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Arrival order of jobs.
 */
public class OrderGenerator {
    private static final AtomicInteger order = new AtomicInteger(0);

    public static int incrementAndGet() {
        return order.incrementAndGet();
    }
}
