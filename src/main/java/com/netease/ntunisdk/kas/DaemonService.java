/*
 * Runs as a foreground service that shows a low-priority ongoing notification and loops a bundled
 * audio clip for as long as it lives. DaemonUtil starts it once the app has gone to the background
 * and stops it when an activity starts again. Because onStartCommand does nothing and returns
 * START_NOT_STICKY, all setup happens in onCreate, and the system does not recreate the service
 * after killing it. onDestroy releases the player and removes the notification.
 */
package com.netease.ntunisdk.kas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

public class DaemonService extends Service {

    private MediaPlayer mMediaPlayer;

    public DaemonService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 对于Android O, 创建通知渠道
                // On O and later the builder needs an existing channel; createNotificationChannel
                // creates it once and returns its id.
                builder = new Notification.Builder(this, DaemonUtil.createNotificationChannel(this));
            } else {
                builder = new Notification.Builder(this);
            }
            // The text is FG_MSG if setForegroundMessage set a non-empty value, else the
            // unikas_message resource; the title is unikas_title formatted with the app name.
            builder.setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ComebackActivity.class), PendingIntent.FLAG_IMMUTABLE)) // 注册点击通知后回到前台的事件
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(DaemonUtil.getTextWithAppName(this, "unikas_title"))
                    .setContentText(TextUtils.isEmpty(DaemonUtil.FG_MSG)
                            ? DaemonUtil.getText(this, "unikas_message"): DaemonUtil.FG_MSG); // 通知文案通过资源名称获取
            builder.setSmallIcon(getApplicationInfo().icon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 对于Android 5, 设置通知分类
                builder.setCategory(Notification.CATEGORY_SERVICE);
            }
            // DaemonUtil.start uses startForegroundService on O and later, which requires this
            // call soon after creation; the same NOTICE_ID is cancelled in onDestroy.
            startForeground(DaemonUtil.NOTICE_ID, builder.build());
        } else {
            startForeground(DaemonUtil.NOTICE_ID, new Notification());
        }

        // 按资源名称加载保活音频
        mMediaPlayer = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("orbit", "raw", getPackageName()));
        mMediaPlayer.setLooping(true); // 循环播放
        mMediaPlayer.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against onCreate not having reached the player assignment.
        if (null != mMediaPlayer) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Passing true removes the notification; the explicit cancel by NOTICE_ID also clears
            // it.
            stopForeground(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(DaemonUtil.NOTICE_ID);
        }
    }
}
