package com.dev.downloader.utils;

import java.util.HashMap;

/**
 * Start marks of timed things (jobs, reports, files), keyed by the thing.
 */
public class TimeRecordUtil {
    private static final HashMap<Object, Long> marks = new HashMap<>();

    public static synchronized void mark(Object key) {
        marks.put(key, System.currentTimeMillis());
    }

    public static synchronized void markIfNotExist(Object key) {
        if (!marks.containsKey(key)) {
            mark(key);
        }
    }

    /** Milliseconds since the mark (0 without one); the mark is dropped. */
    public static long getConsumedMilSec(Object key) {
        return getConsumedMilSec(key, true);
    }

    public static synchronized long getConsumedMilSec(Object key, boolean remove) {
        Long start = remove ? marks.remove(key) : marks.get(key);
        return null == start ? 0 : System.currentTimeMillis() - start;
    }

    public static void print(Object key) {
        LogUtil.i("TimeRecord", key.getClass().getSimpleName() + " cost " + getConsumedMilSec(key) + "ms");
    }
}
