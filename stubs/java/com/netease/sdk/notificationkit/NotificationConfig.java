package com.netease.sdk.notificationkit;

/**
 * Stand-in for the NetEase notification kit (notification-bar service): what one notification shows.
 * type: kind of notification (1: progress), interval: how often (ms) the kit asks its listener for data,
 * id: the notification's name.
 */
public class NotificationConfig {
    final int type;
    final long interval;
    final String id;

    public NotificationConfig(int type, long interval, String id) {
        this.type = type;
        this.interval = interval;
        this.id = id;
    }
}
