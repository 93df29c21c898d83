// Stand-in for the NGPush push SDK (outside code): its constants for local notifications.
package com.netease.push.utils;

public class PushConstants {
    /** Bit of the day (1..31) in a month-repeat mask of NativePushManager.setMonthRepeat. */
    public static int MONTH_DAY(int day) {
        return 1 << (day - 1);
    }
}
