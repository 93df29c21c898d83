/*
 * Counts started minus stopped activities across the app and posts message -205 to the client
 * worker at the two edges, when the count leaves zero and when it returns to zero. The same
 * message marks both the move to the foreground and the move to the background.
 */
package com.dev.downloader.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dev.downloader.thread.Worker;

/**
 * Tells the running jobs (-205) when the app goes to the background or comes back.
 */
public class LifeCycleUtil {
    /**
     * Android calls these lifecycle callbacks on the main thread, which is the only place this
     * count changes.
     */
    private static int started = 0;

    public static void registerLifeCycle(Context context) {
        Context app = context.getApplicationContext();
        // If the application context is not an Application, no callbacks are registered and no
        // message is ever sent.
        if (!(app instanceof Application)) {
            return;
        }
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the first start after zero sends the message; starting a second activity
                // while one is visible sends nothing.
                if (0 == started++) {
                    Worker.getClientInstance().sendEmptyMessage(-205);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Only the stop that brings the count back to zero sends the message.
                if (0 == --started) {
                    Worker.getClientInstance().sendEmptyMessage(-205);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
