// Stand-in for the NGPush push SDK (outside code), which fronts NetEase's push server. The device-side work
// is done here: a device id and token kept per install, the SDK's broadcasts to the app's PushClientReceiver,
// notification channels and notifications, the kept settings (sound, vibrate, repeat-protect, refuse time,
// features, bound account) that find() answers with. The push server is not rebuilt: what would be sent to
// it (bindings, settings, open and click reports) is recorded in the log under the tag "NGPush".
package com.netease.pushclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

public class PushManager {
    public interface PushManagerCallback {
        void onInitSuccess();
        void onInitFailed(String msg);
    }

    static final String TAG = "NGPush";
    static final String DEFAULT_CHANNEL = "ngpush_default";
    static Context sContext;
    private static boolean sOnFront;

    static SharedPreferences prefs() {
        return sContext.getSharedPreferences("ngpush", Context.MODE_PRIVATE);
    }

    private static void toServer(String what) {
        Log.i(TAG, "to push server: " + what);
    }

    private static void broadcast(Intent intent) {
        sContext.sendBroadcast(intent.setPackage(sContext.getPackageName()));
    }

    public static void init(Context context, PushManagerCallback callback) {
        initWithProductId(context, context == null ? null : context.getPackageName(), "", callback);
    }

    public static void initWithProductId(Context context, String productId, String appKey, final PushManagerCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (context == null) {
            main.post(() -> callback.onInitFailed("no context"));
            return;
        }
        sContext = context.getApplicationContext();
        SharedPreferences.Editor edit = prefs().edit().putString("productId", productId).putString("appKey", appKey);
        if (prefs().getString("devId", null) == null) {
            // the id names the maker's push channel the device is reached through
            edit.putString("devId", Build.MANUFACTURER.toLowerCase(Locale.ROOT) + "_" + UUID.randomUUID().toString().replace("-", ""))
                    .putString("token", UUID.randomUUID().toString().replace("-", ""));
        }
        edit.apply();
        toServer("register product=" + productId + " devId=" + getDevId());
        main.post(callback::onInitSuccess);
    }

    public static void setNiepushMode(int mode) {
        prefs().edit().putInt("niepushMode", mode).apply();
    }

    /** Starts receiving; a device id the app has not heard of yet is handed to its receivers. */
    public static void startService() {
        if (!prefs().getBoolean("devIdAnnounced", false)) {
            prefs().edit().putBoolean("devIdAnnounced", true).apply();
            broadcast(new Intent(PushClientReceiver.ACTION_NEW_DEVID).putExtra(PushClientReceiver.EXTRA_DEVID, getDevId()));
        }
    }

    public static String getDevId() {
        return sContext == null ? null : prefs().getString("devId", null);
    }

    public static String getToken() {
        return sContext == null ? null : prefs().getString("token", null);
    }

    public static String getSdkVersion() {
        return "ngpush-standin-1.0";
    }

    public static void enableSound(boolean on) {
        prefs().edit().putBoolean("sound", on).apply();
    }

    public static void enableVibrate(boolean on) {
        prefs().edit().putBoolean("vibrate", on).apply();
    }

    public static void enableRepeatProtect(boolean on) {
        prefs().edit().putBoolean("repeatProtect", on).apply();
    }

    /** Seconds within which the same title and text are not shown again. */
    public static void setRepeatProtectInterval(int seconds) {
        prefs().edit().putInt("repeatProtectInterval", seconds).apply();
    }

    public static void setOnFront(boolean onFront) {
        sOnFront = onFront;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the stand-in asks for no permission
    }

    public static boolean checkNotifySetting() {
        return sContext.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static void goToNotificationSetting() {
        sContext.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, sContext.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void createPushChannel(String channelId, String name, String description, String groupId,
                                         boolean enableLights, boolean enableVibration, boolean showBadge, String soundUri) {
        NotificationManager nm = sContext.getSystemService(NotificationManager.class);
        if (groupId != null) {
            nm.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupId));
        }
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        channel.setGroup(groupId);
        channel.enableLights(enableLights);
        channel.enableVibration(enableVibration);
        channel.setShowBadge(showBadge);
        if (soundUri != null) {
            channel.setSound(Uri.parse(soundUri), Notification.AUDIO_ATTRIBUTES_DEFAULT);
        }
        nm.createNotificationChannel(channel);
    }

    public static void bindAccount(String account, boolean unbind, boolean back) {
        if (unbind) {
            prefs().edit().remove("account").apply();
        } else {
            prefs().edit().putString("account", account).apply();
        }
        toServer((unbind ? "unbind" : "bind") + " account=" + account + " back=" + back + " devId=" + getDevId());
    }

    public static void setRefuseTime(String begin, String end) {
        prefs().edit().putString("refuseBegin", begin).putString("refuseEnd", end).apply();
        toServer("refuse time " + begin + "-" + end);
    }

    public static void setFeature(boolean isBind, boolean isUnbind, String params) {
        prefs().edit().putString("features", params).putBoolean("featuresBind", isBind).putBoolean("featuresUnbind", isUnbind).apply();
        toServer("features " + params + " bind=" + isBind + " unbind=" + isUnbind);
    }

    /** Asks what the push server holds for this device; the answer reaches onFunctionCallBack. */
    public static void find() {
        SharedPreferences sp = prefs();
        try {
            JSONObject result = new JSONObject().put("devId", getDevId()).put("token", getToken())
                    .put("account", sp.getString("account", null)).put("features", sp.getString("features", null))
                    .put("refuseTime", sp.contains("refuseBegin") ? sp.getString("refuseBegin", "") + "-" + sp.getString("refuseEnd", "") : null)
                    .put("sound", sp.getBoolean("sound", true)).put("vibrate", sp.getBoolean("vibrate", true));
            broadcast(new Intent(PushClientReceiver.ACTION_FUNCTION_CALLBACK).putExtra(PushClientReceiver.EXTRA_MESSAGE,
                    new JSONObject().put("methodId", "find").put("result", result).toString()));
        } catch (JSONException e) {
            Log.e(TAG, "find", e);
        }
    }

    public static void reportNotificationOpened(Context context, String reqid) {
        toServer("opened reqid=" + reqid);
    }

    public static void reportNotificationOpened(Context context, String reqid, String ext) {
        toServer("opened reqid=" + reqid + " ext=" + ext);
    }

    /** Reports the click of the notification that the intent carries, if any. */
    public static void autoClickReport(Context context, Intent intent) {
        NotifyMessage message = NotifyMessage.getFrom(intent);
        if (message != null) {
            toServer("click reqid=" + message.getReqid());
        }
    }

    /** Shows the notification; a tap opens the app's launcher activity with the message in its intent. */
    static void showNotification(Context context, NotifyMessage message) {
        sContext = context.getApplicationContext();
        SharedPreferences sp = prefs();
        long now = System.currentTimeMillis();
        String key = "shown:" + (message.getTitle() + "\n" + message.getMsg()).hashCode();
        if (sp.getBoolean("repeatProtect", false) && now - sp.getLong(key, 0) < sp.getInt("repeatProtectInterval", 60) * 1000L) {
            return;
        }
        sp.edit().putLong(key, now).apply();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(DEFAULT_CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = message.getReqid() == null ? 0 : message.getReqid().hashCode();
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        message.putTo(open);
        Notification notification = new Notification.Builder(context, DEFAULT_CHANNEL)
                .setSmallIcon(message.getIcon() != 0 ? message.getIcon() : android.R.drawable.sym_def_app_icon)
                .setContentTitle(message.getTitle())
                .setContentText(message.getMsg())
                .setAutoCancel(true)
                .setDefaults((sp.getBoolean("sound", true) ? Notification.DEFAULT_SOUND : 0)
                        | (sp.getBoolean("vibrate", true) ? Notification.DEFAULT_VIBRATE : 0))
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        nm.notify(id, notification);
    }
}
