// Stand-in for the NGPush push SDK (outside code): local notifications. Each one is kept by id (title, text,
// extra and when it fires) in the SDK's preferences; a started one is scheduled with AlarmManager as the
// SDK's notify broadcast, so the app's PushClientReceiver shows it; repeating ones are scheduled again when
// they fire. Needs PushManager's init first (it gives the context).
// When: setAlarmTime gives the time of day and, for a one-time alarm, the days from today; setOnceLater
// fires seconds after the start; setOnce on a date (month 0-based); setWeekRepeat on the days of a mask
// (bit 0 Monday .. bit 6 Sunday); setMonthRepeat on the days of a mask (PushConstants.MONTH_DAY).
package com.netease.pushclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

public class NativePushManager {
    private static SharedPreferences alarms() {
        return PushManager.sContext.getSharedPreferences("ngpush_alarms", Context.MODE_PRIVATE);
    }

    private static JSONObject load(String alarmId) {
        try {
            String json = PushManager.sContext == null ? null : alarms().getString(alarmId, null);
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void set(String alarmId, Object... keyValues) {
        JSONObject alarm = load(alarmId);
        if (alarm == null) {
            Log.e(PushManager.TAG, "no local notification " + alarmId);
            return;
        }
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                alarm.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(PushManager.TAG, "local notification " + alarmId, e);
        }
        alarms().edit().putString(alarmId, alarm.toString()).apply();
    }

    public static void newAlarm(String alarmId, String title, String text, String extra) {
        if (PushManager.sContext == null) {
            Log.e(PushManager.TAG, "newAlarm before init");
            return;
        }
        alarms().edit().putString(alarmId, "{}").apply();
        set(alarmId, "title", title, "text", text, "extra", extra);
    }

    public static void setAlarmTime(String alarmId, int day, int hour, int minute, String extra) {
        set(alarmId, "day", day, "hour", hour, "minute", minute, "extra", extra);
    }

    public static void setOnceLater(String alarmId, int second) {
        set(alarmId, "mode", "later", "later", second);
    }

    public static void setOnce(String alarmId, int year, int month, int day) {
        set(alarmId, "mode", "once", "year", year, "month", month, "date", day);
    }

    public static void setWeekRepeat(String alarmId, int weekMask) {
        set(alarmId, "mode", "week", "mask", weekMask);
    }

    public static void setMonthRepeat(String alarmId, int monthMask) {
        set(alarmId, "mode", "month", "mask", monthMask);
    }

    /** The next time the alarm fires after now, or -1 if it never does. */
    private static long next(JSONObject alarm, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, alarm.optInt("hour"));
        c.set(Calendar.MINUTE, alarm.optInt("minute"));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        String mode = alarm.optString("mode");
        int mask = alarm.optInt("mask");
        if (mode.equals("later")) {
            return now + alarm.optInt("later") * 1000L;
        } else if (mode.equals("once")) {
            c.set(alarm.optInt("year"), alarm.optInt("month"), alarm.optInt("date"));
        } else if (mode.equals("week") || mode.equals("month")) {
            for (int i = 0; i < 62; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
                int bit = mode.equals("week") ? (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 : c.get(Calendar.DAY_OF_MONTH) - 1;
                if (c.getTimeInMillis() > now && (mask & (1 << bit)) != 0) {
                    return c.getTimeInMillis();
                }
            }
            return -1;
        } else {
            c.add(Calendar.DAY_OF_MONTH, alarm.optInt("day"));
        }
        return c.getTimeInMillis() > now ? c.getTimeInMillis() : -1;
    }

    private static PendingIntent operation(String alarmId, JSONObject alarm, int flags) {
        Intent intent = new Intent(PushClientReceiver.ACTION_NOTIFY_MESSAGE).setPackage(PushManager.sContext.getPackageName())
                .putExtra(PushClientReceiver.EXTRA_ALARM_ID, alarmId);
        if (alarm != null) {
            new NotifyMessage(alarm.optString("title"), alarm.optString("text"), alarm.optString("extra"), "local_" + alarmId, null).putTo(intent);
        }
        return PendingIntent.getBroadcast(PushManager.sContext, alarmId.hashCode(), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean startAlarm(String alarmId) {
        JSONObject alarm = load(alarmId);
        if (alarm == null) {
            return false;
        }
        long at = next(alarm, System.currentTimeMillis());
        if (at < 0) {
            return false;
        }
        AlarmManager am = PushManager.sContext.getSystemService(AlarmManager.class);
        am.set(AlarmManager.RTC_WAKEUP, at, operation(alarmId, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
        return true;
    }

    /** A started alarm fired: a repeating one is scheduled again, a one-time one is done. */
    static void onAlarm(String alarmId) {
        JSONObject alarm = load(alarmId);
        if (alarm == null) {
            return;
        }
        String mode = alarm.optString("mode");
        if (mode.equals("week") || mode.equals("month")) {
            startAlarm(alarmId);
        } else {
            alarms().edit().remove(alarmId).apply();
        }
    }

    public static void removeAlarm(String alarmId) {
        if (PushManager.sContext == null) {
            return;
        }
        PendingIntent pending = operation(alarmId, null, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            PushManager.sContext.getSystemService(AlarmManager.class).cancel(pending);
            pending.cancel();
        }
        alarms().edit().remove(alarmId).apply();
    }

    public static void removeAllAlarms() {
        if (PushManager.sContext == null) {
            return;
        }
        for (String alarmId : alarms().getAll().keySet()) {
            removeAlarm(alarmId);
        }
    }
}
