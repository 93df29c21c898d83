/*
 * Keeps one application context for the whole downloader, set by the first call that passes a
 * non-null context.
 */
package com.dev.downloader.utils;

import android.content.Context;

/**
 * The application context the downloader was set up with.
 */
public class ContextRef {
    private static volatile ContextRef instance;
    private final Context context;

    private ContextRef(Context context) {
        // The application context is held rather than the caller's, so no activity is kept alive.
        this.context = context.getApplicationContext();
    }

    public static ContextRef getInstance(Context context) {
        // Before the first non-null context arrives, this returns null.
        if (null == instance && null != context) {
            synchronized (ContextRef.class) {
                if (null == instance) {
                    instance = new ContextRef(context);
                }
            }
        }
        return instance;
    }

    public Context get() {
        return context;
    }
}
