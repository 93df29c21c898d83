// Stand-in for the NGPush push SDK (outside code): one notification (remote or local). It travels in
// intent extras: in the SDK's broadcast to the PushClientReceiver and in the intent that a tapped
// notification opens the app with.
package com.netease.push.utils;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyMessage {
    private static final String KEY = "com.netease.push.notify.";

    private final String title;
    private final String msg;
    private final String ext;
    private final String reqid;
    private final JSONObject ngpushJson;
    private int icon;

    public NotifyMessage(String title, String msg, String ext, String reqid, JSONObject ngpushJson) {
        this.title = title;
        this.msg = msg;
        this.ext = ext;
        this.reqid = reqid;
        this.ngpushJson = ngpushJson;
    }

    public String getTitle() { return title; }
    public String getMsg() { return msg; }
    public String getExt() { return ext; }
    public String getReqid() { return reqid; }
    /** The push server's own data of a remote notification; null for a local one. */
    public JSONObject getNgpushJson() { return ngpushJson; }
    public int getIcon() { return icon; }
    public void setIcon(int icon) { this.icon = icon; }

    public Intent putTo(Intent intent) {
        return intent.putExtra(KEY + "title", title).putExtra(KEY + "msg", msg).putExtra(KEY + "ext", ext)
                .putExtra(KEY + "reqid", reqid)
                .putExtra(KEY + "ngpush", ngpushJson == null ? null : ngpushJson.toString());
    }

    /** The notification that opened the activity, or null. */
    public static NotifyMessage getFrom(Activity activity) {
        return getFrom(activity.getIntent());
    }

    /** The notification carried by the intent, or null. */
    public static NotifyMessage getFrom(Intent intent) {
        if (intent == null || !intent.hasExtra(KEY + "reqid")) {
            return null;
        }
        String json = intent.getStringExtra(KEY + "ngpush");
        JSONObject ngpush = null;
        try {
            ngpush = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            // not the server's data: treated as a notification without it
        }
        return new NotifyMessage(intent.getStringExtra(KEY + "title"), intent.getStringExtra(KEY + "msg"),
                intent.getStringExtra(KEY + "ext"), intent.getStringExtra(KEY + "reqid"), ngpush);
    }
}
