package com.dev.downloader.model;

/**
 * The CPU mode the current thread is bound to.
 */
public class ThreadBoundRecord {
    private static final ThreadLocal<GlobalOptions.Mode> record = new ThreadLocal<>();

    public static GlobalOptions.Mode get() {
        GlobalOptions.Mode mode = record.get();
        return null == mode ? GlobalOptions.Mode.None : mode;
    }

    public static void bound(GlobalOptions.Mode mode) {
        record.set(mode);
    }
}
