/*
 * Each config gets one self-reposting Runnable on the main looper, repeating no faster than every
 * 100 ms. Each notification is keyed by the hash of the config's id. A final poll runs after
 * removal, then its repeat is cancelled. Nothing is shown until initNotification has set the
 * context.
 */
package com.netease.sdk.notificationkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the NetEase notification kit (notification-bar service): every registered listener is
 * asked for its data at its config's interval, and the progress it gives is shown as an Android
 * notification; unregistering shows the last state and stops asking.
 */
public class NotificationKitManager {
    private static final String CHANNEL = "notificationkit";
    private static final NotificationKitManager INSTANCE = new NotificationKitManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<NotificationConfig, Runnable> polls = new HashMap<>();
    private Context context;

    public static NotificationKitManager getInstance() {
        return INSTANCE;
    }

    public void initNotification(Context ctx) {
        context = ctx.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager().createNotificationChannel(
                    new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW));
        }
    }

    public synchronized void registerNotificationBarListener(final NotificationConfig config, final NotificationListener listener) {
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                show(config, listener.onReceiveData());
                handler.postDelayed(this, Math.max(100, config.interval));
            }
        };
        polls.put(config, poll);
        handler.post(poll);
    }

    public synchronized void unregisterNotificationBarListener(NotificationConfig config) {
        Runnable poll = polls.remove(config);
        if (null != poll) {
            handler.removeCallbacks(poll);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    poll.run();
                    handler.removeCallbacks(poll);
                }
            });
        }
    }

    private void show(NotificationConfig config, JSONObject data) {
        if (null == context || null == data) {
            return;
        }
        long bytes = data.optLong("bytes");
        long size = data.optLong("size");
        int code = data.optInt("code");
        int percent = size > 0 ? (int) (bytes * 100 / size) : 0;
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(config.id)
                .setContentText(0 == code ? percent + "%" : 1 == code ? "done" : "failed")
                .setOngoing(0 == code);
        if (0 == code) {
            builder.setProgress(100, percent, size <= 0);
        }
        manager().notify(config.id.hashCode(), builder.build());
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
