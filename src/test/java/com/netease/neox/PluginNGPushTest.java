/*
 * Drives the push plugin as the game engine does, through a Client activity under Robolectric, and
 * checks three outlets: notifications in the shadow NotificationManager, messages logged under the
 * NGPush tag (the text bound for the push server), and native calls recorded by EngineCalls. start
 * must run first in each test, since it sets client and push. deliver sends the broadcast that a
 * server delivery produces. Local notifications are read from the shadow AlarmManager's scheduled
 * alarms, keyed by the title stored in each alarm's intent.
 */
package com.netease.neox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.netease.lotr.Client;
import com.netease.neox.ngpush.R;
import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

import engine.EngineCalls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PluginNGPushTest {
    private Client client;
    private PluginNGPush push;

    @Before
    public void clear() { EngineCalls.clear(); }

    /**
     * Broadcast delivery and posted tasks run on the main looper, so each step that causes one
     * idles before results are read.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // Client starts, and the engine starts remote push as the game does.
    private void start() {
        client = Robolectric.buildActivity(Client.class).setup().get();
        push = (PluginNGPush) client.getPlugin("ngpush");
        push.startNGPush();
        idle();
    }

    // The push server delivers a notification to the device.
    private void deliver(String title, String msg, String reqid, JSONObject ngpush) {
        // The intent is addressed to the app's own package so that the plugin's receiver gets it;
        // the reqid and the optional ngpush JSON later show up in the open and click reports.
        client.sendBroadcast(new NotifyMessage(title, msg, "", reqid, ngpush)
                .putTo(new Intent(PushClientReceiver.ACTION_NOTIFY_MESSAGE).setPackage(client.getPackageName())));
        idle();
    }

    private List<Notification> shown() {
        return shadowOf(client.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static List<String> sentToServer() {
        List<String> out = new ArrayList<>();
        // Only the NGPush tag is read, and the prefix is removed, so entries compare against plain
        // text such as register product=... devId=....
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NGPush")) out.add(item.msg.replace("to push server: ", ""));
        return out;
    }

    @Test
    public void remotePushStart() {
        start();
        String devId = push.getDeviceToken();
        assertNotNull(devId);
        assertNotNull(push.getPushToken());
        assertNotNull(push.getSDKVersion());
        // empty product id and key: the default init, under the package name
        assertTrue(sentToServer().contains("register product=com.netease.lotr devId=" + devId));
        // The same device id must reach the app's receiver callback, which logs it under LOTR_NX
        // in brackets.
        assertTrue(ShadowLog.getLogsForTag("LOTR_NX").stream().anyMatch(l -> l.msg.equals("MyPushClientReceiver.onGetNewDevId: [" + devId + "]")));
        // openNotificationSetting is checked through the action of the next activity the
        // application starts.
        assertTrue(push.checkNotificationPermit());
        push.openNotificationSetting();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(client.getApplication()).getNextStartedActivity().getAction());

        push.enableSound(false);
        push.enableVibrate(true);
        // With repeat protection on and an interval of 600, a second delivery with the same title
        // and text is dropped even though its reqid differs, so only one notification shows.
        push.enableRepeatProtect(true);
        push.setRepeatProtectInterval(600);
        deliver("Raid", "Starts now", "r1", null);
        deliver("Raid", "Starts now", "r2", null);
        assertEquals(1, shown().size());
        // Sound off and vibrate on leave only DEFAULT_VIBRATE in the defaults.
        assertEquals(Notification.DEFAULT_VIBRATE, shown().get(0).defaults);
        // With protection off, the same content shows again.
        push.enableRepeatProtect(false);
        deliver("Raid", "Starts now", "r3", null);
        assertEquals(2, shown().size());
    }

    @Test
    public void accountBinding() {
        start();
        String devId = push.getDeviceToken();
        // bind and unbind each answer the engine once with true; the back flag in the server text
        // follows bind's second argument, and unbind reports back=false.
        push.bind("alice", true);
        push.unbind("alice");
        push.setRefuseTime("23:00", "08:00");
        push.setFeatures("{\"guild\":1}", true, false);
        assertEquals(List.of("NativeOnBind(true)"), EngineCalls.named("NativeOnBind"));
        assertEquals(List.of("NativeOnUnbind(true)"), EngineCalls.named("NativeOnUnbind"));
        List<String> sent = sentToServer();
        // subList(1, ...) skips the register entry written by start, so the four later calls are
        // compared in exact order.
        assertEquals(List.of("bind account=alice back=true devId=" + devId, "unbind account=alice back=false devId=" + devId,
                "refuse time 23:00-08:00", "features {\"guild\":1} bind=true unbind=false"), sent.subList(1, sent.size()));
    }

    @Test
    public void tokenInfo() throws Exception {
        start();
        push.bind("bob", false);
        push.setRefuseTime("23:00", "08:00");
        // The token info answer arrives through the main looper, hence the idle before it is read.
        push.requestTokenInfo();
        idle();
        List<String> calls = EngineCalls.named("NativeOnTokenInfo(");
        assertEquals(1, calls.size());
        // The JSON is the text between NativeOnTokenInfo( and the final parenthesis; it carries
        // the device id, token, bound account and the refuse window joined by a dash, for example
        // 23:00-08:00.
        JSONObject info = new JSONObject(calls.get(0).substring("NativeOnTokenInfo(".length(), calls.get(0).length() - 1));
        assertEquals(push.getDeviceToken(), info.getString("devId"));
        assertEquals(push.getPushToken(), info.getString("token"));
        assertEquals("bob", info.getString("account"));
        assertEquals("23:00-08:00", info.getString("refuseTime"));
    }

    // the scheduled local notifications by title
    private Map<String, ShadowAlarmManager.ScheduledAlarm> scheduled() {
        // A TreeMap sorts by title, so key lists compare alphabetically, and a second alarm with
        // the same title would replace the first in the map.
        Map<String, ShadowAlarmManager.ScheduledAlarm> out = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(client.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Each alarm's PendingIntent carries the NotifyMessage, which getFrom reads back from
            // the saved intent.
            out.put(NotifyMessage.getFrom(shadowOf(a.operation).getSavedIntent()).getTitle(), a);
        }
        return out;
    }

    /**
     * Looks up an alarm by title, requires it to fire at 9:30 local time (9*60+30 = 570 minutes
     * after midnight), and returns its trigger time as a Calendar for further date checks.
     */
    private Calendar at(String title) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(scheduled().get(title).triggerAtTime);
        assertEquals(9 * 60 + 30, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        return c;
    }

    @Test
    public void localNotifications() {
        start();
        String[] ids = {"year", "later", "week", "month", "day", "bad"};
        // Each notification uses its id as its title and gets a 9:30 time from setTime before its
        // repeat kind is chosen.
        for (String id : ids) {
            push.newNotification(id, id, "text of " + id, "");
            push.setTime(id, 0, 9, 30, "");
        }
        push.setOnceInYear("year", 2030, 5, 17);
        push.setOnceLater("later", 60);
        push.setWeekRepeat("week", 3);
        push.setMonthRepeat("month", 15);
        push.setDayRepeat("day");
        // Week days count from Monday as 1 (3 gives Wednesday below), so 8 is out of range: bad is
        // never scheduled, and exactly one start error reaches the engine.
        push.setWeekRepeat("bad", 8);
        // now is read before the starts, so the later and day windows are measured from a time no
        // later than scheduling.
        long now = System.currentTimeMillis();
        for (String id : ids) push.startNotification(id);

        // Five of the six ids are scheduled, with bad missing, and the TreeMap lists them in
        // sorted order.
        assertEquals(List.of("day", "later", "month", "week", "year"), new ArrayList<>(scheduled().keySet()));
        assertEquals(1, EngineCalls.named("NativeLogError(NativePushManager startAlarm err").size());
        Calendar year = at("year");
        assertEquals(List.of(2030, Calendar.MAY, 17), List.of(year.get(Calendar.YEAR), year.get(Calendar.MONTH), year.get(Calendar.DAY_OF_MONTH)));
        // later fires 60 s (60000 ms) after now, with 2 s allowed for the time the starts took.
        assertEquals(now + 60000, scheduled().get("later").triggerAtTime, 2000);
        assertEquals(Calendar.WEDNESDAY, at("week").get(Calendar.DAY_OF_WEEK));
        // The next Wednesday at 9:30 lies at most seven days ahead, and the next 9:30 for day at
        // most one day ahead.
        assertTrue(at("week").getTimeInMillis() - now <= 7 * 86400000L);
        assertEquals(15, at("month").get(Calendar.DAY_OF_MONTH));
        assertTrue(at("day").getTimeInMillis() - now <= 86400000L);

        // a repeating one fires and is scheduled again, a one-time one is done
        ShadowAlarmManager alarms = shadowOf(client.getSystemService(AlarmManager.class));
        // Firing day shows it and schedules it again, while later fires once and leaves the map,
        // so two notifications show and four titles remain.
        alarms.fireAlarm(scheduled().get("day"));
        alarms.fireAlarm(scheduled().get("later"));
        idle();
        assertEquals(2, shown().size());
        assertEquals(List.of("day", "month", "week", "year"), new ArrayList<>(scheduled().keySet()));

        push.removePendingNotification("year");
        assertEquals(List.of("day", "month", "week"), new ArrayList<>(scheduled().keySet()));
        push.removeAllPendingNotifications();
        assertTrue(scheduled().isEmpty());
        // Restarting week after removeAllPendingNotifications schedules nothing, so the removal
        // also drops the stored notification, not only its alarm.
        push.startNotification("week");
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void notificationTap() throws Exception {
        start();
        deliver("Hi", "Come back", "req1", new JSONObject("{\"task\":7}"));
        // The content intent opens Client; launching Client with it makes the engine hear
        // NativeOnNotification with the title and text, and reports opened with the reqid and the
        // ngpush extra.
        Intent tapped = shadowOf(shown().get(0).contentIntent).getSavedIntent();
        assertEquals(Client.class.getName(), tapped.getComponent().getClassName());

        Client opened = Robolectric.buildActivity(Client.class, tapped).setup().get();
        assertEquals(List.of("NativeOnNotification(Hi, Come back)"), EngineCalls.named("NativeOnNotification"));
        assertTrue(sentToServer().contains("opened reqid=req1 ext={\"ngpush\":{\"task\":7}}"));

        PluginNGPush plugin = (PluginNGPush) opened.getPlugin("ngpush");
        // Three NativeOnNotification calls and exactly one click report are expected across the
        // launch and the three new intents; no click is reported until auto click report is turned
        // on.
        opened.onNewIntent(tapped);
        assertFalse(sentToServer().contains("click reqid=req1"));
        plugin.setAutoClickReport(true);
        opened.onNewIntent(new Intent());
        opened.onNewIntent(tapped);
        assertEquals(3, EngineCalls.named("NativeOnNotification").size());
        assertEquals(1, sentToServer().stream().filter("click reqid=req1"::equals).count());
    }

    @Test
    public void channels() {
        // Setting the build manufacturer before start selects the vendor path: the device token
        // gets the vendor prefix, and the vendor channel and its group come from the string
        // resources.
        ShadowBuild.setManufacturer("OPPO");
        start();
        assertTrue(push.getDeviceToken().startsWith("oppo_"));
        NotificationManager nm = client.getSystemService(NotificationManager.class);
        NotificationChannel oppo = nm.getNotificationChannel(client.getString(R.string.nxngpush_oppo_channel_id));
        assertEquals(client.getString(R.string.nxngpush_oppo_channel_name), oppo.getName());
        assertEquals(client.getString(R.string.nxngpush_oppo_group_id), oppo.getGroup());

        // The channel takes its id, name and description from the first three arguments, and with
        // these flags it must not vibrate.
        push.createPushChannel("guild", "Guild", "Guild news", null, false, false, true, "");
        NotificationChannel guild = nm.getNotificationChannel("guild");
        assertEquals("Guild news", guild.getDescription());
        assertFalse(guild.shouldVibrate());

        deliver("Hi", "There", "req2", null);
        // A shown notification's small icon must be the app's drawable named push.
        assertEquals(client.getResources().getIdentifier("push", "drawable", client.getPackageName()),
                shown().get(0).getSmallIcon().getResId());
    }
}
