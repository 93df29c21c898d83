/*
 * Counts started activities through application lifecycle callbacks and starts DaemonService about
 * one second after the count reaches zero. The service is stopped when an activity starts again or
 * when the activity held by the weak reference is destroyed. All state is static and shared: init
 * must run first to store the context, main-thread handler, callback object and notification
 * channel. Then enable registers the callbacks, and disable unregisters them and stops the
 * service. DaemonService reads NOTICE_ID, FG_MSG and the channel and text helpers from here.
 */
package com.netease.ntunisdk.kas;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

public class DaemonUtil {

    private static final String TAG = DaemonUtil.class.getSimpleName();
    /**
     * The absolute value of the simple class name's hash serves as the notification id, for its
     * cancellation, and as the permission request code.
     */
    public static final int NOTICE_ID = Math.abs(TAG.hashCode());
    private static final String CHANNEL_ID = "orbit-kas";

    private static Handler mainHandler;
    /**
     * Started minus stopped activities; for example, init from an activity's onCreate gives 0, its
     * onStart gives 1 and its onStop gives 0, which schedules the start.
     */
    private static int layerCnt = 1;
    /**
     * Kept weak so this static field does not hold an activity in memory; inited() tests only
     * whether it was set.
     */
    private static WeakReference<Context> ctxRef;
    private static KasLc lc;
    /**
     * Set when the delayed task starts the service, so the next onActivityStarted knows to stop
     * it.
     */
    private static boolean didCallService = false;
    /**
     * Set when the tracked activity is destroyed; it cancels pending starts and lets the next init
     * adopt a new context.
     */
    private static boolean destroyed = false;
    /**
     * Prevents registering or unregistering the callbacks twice.
     */
    private static boolean enable = false;

    /**
     * Read only in DaemonService.onCreate, so a change applies the next time the service is
     * created.
     */
    static String FG_MSG = null;

    private static NotificationChannel channel;

    public static void init(Context ctx) {
        // Only the first call does setup; later calls replace the context only after it was
        // destroyed.
        if (DaemonUtil.ctxRef == null) {
            Log.i(TAG, "init: " + ctx);
            ctxRef = new WeakReference<>(ctx);
            mainHandler = new Handler(Looper.getMainLooper());
            lc = new KasLc();
            layerCnt = ctx instanceof Activity ? 0 : 1; // an activity inits from its onCreate: its start is counted
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M
                    && ctx instanceof Activity) {

                Activity activity=(Activity)ctx;
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        DaemonUtil.NOTICE_ID);
            }
            createNotificationChannel(ctx);
        } else if (destroyed) { // the activity was recreated (e.g. rotation): follow the new one
            ctxRef = new WeakReference<>(ctx);
            destroyed = false;
        }

        // Runs on every init but does nothing once enabled or if the referenced context was
        // collected.
        enable();
    }

    static void enable() {
        if (inited() && !enable && ctxRef.get() != null) {
            Log.i(TAG, "enable");
            registerLc(ctxRef.get());
            enable = true;
        }
    }

    public static void disable() {
        if (inited() && enable && ctxRef.get() != null) {
            Log.i(TAG, "disable");
            unregisterLc(ctxRef.get());
            // Stops the service whether or not it was started.
            stop(ctxRef.get());
            enable = false;
        }
    }

    public static boolean inited() {
        return ctxRef != null;
    }

    static String createNotificationChannel(Context ctx) {

        // The channel is cached per process; below O nothing is created, but the id is still
        // returned.
        if (channel == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_NONE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }
        }
        return CHANNEL_ID;
    }

    static int getResId(Context ctx, String name, String defType) {
        return ctx.getResources().getIdentifier(name, defType, ctx.getPackageName());
    }

    static String getTextWithAppName(Context ctx, String name) {
        int id = getResId(ctx, "app_name", "string");
        // getIdentifier returns 0 for a missing name, so a missing app_name becomes an empty
        // string and a missing text resource yields an empty result.
        String appName = id <= 0 ? "" : ctx.getString(id);
        id = getResId(ctx, name, "string");
        return id > 0 ? ctx.getString(id, appName) : "";
    }

    static String getText(Context ctx, String name) {
        int id = getResId(ctx, name, "string");
        return id <= 0 ? "" : ctx.getString(id);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, DaemonService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, DaemonService.class);
        context.stopService(intent);
    }

    private static void registerLc(Context context) {
        // Any context that is neither an Application nor an Activity registers nothing.
        if (context instanceof Application) {
            ((Application)context).registerActivityLifecycleCallbacks(lc);
        } else if (context instanceof Activity) {
            ((Activity)context).getApplication().registerActivityLifecycleCallbacks(lc);
        }
    }

    private static void unregisterLc(Context context) {
        if (context instanceof Application) {
            ((Application)context).unregisterActivityLifecycleCallbacks(lc);
        } else if (context instanceof Activity) {
            ((Activity)context).getApplication().unregisterActivityLifecycleCallbacks(lc);
        }
    }

    private static final class KasLc implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            ++layerCnt;
            Log.i(TAG, "onActivityStarted(" + layerCnt +"), " + activity);
            if (didCallService) {
                Log.i(TAG, "to stop service");
                stop(activity);
                didCallService = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            --layerCnt;
            Log.i(TAG, "onActivityStopped(" + layerCnt +"), " + activity);
            // The task checks the count and destroyed again when it runs, because an activity may
            // start or the tracked one may be destroyed during the 1000 ms delay.
            if (layerCnt <= 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed && layerCnt <= 0) {
                            Log.i(TAG, "to start service(" + layerCnt + ")");
                            // The stopped activity serves as the context for starting the service.
                            start(activity);
                            didCallService = true;
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "onActivityDestroyed: " + activity);
            // Only the destruction of the activity given to init stops the service; other
            // activities are ignored.
            if (ctxRef != null && ctxRef.get() == activity) {
                stop(activity);
                destroyed = true;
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
    }

    /**
     * 修改前台服务通知文案
     */
    public static void setForegroundMessage(String msg) {
        FG_MSG = msg;
    }
}
