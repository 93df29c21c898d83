/*
 * Returns a device id: ANDROID_ID when it is non-empty, otherwise a random UUID that is created
 * once and kept in private SharedPreferences.
 */
package com.netease.mpay.oversea.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备标识: ANDROID_ID, 取不到时生成一个并保存
 */
public class UDIDLib {

    public static String getUDID(Context context) {
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(udid)) {
            return udid;
        }
        // The fallback is read from and written to the key "udid", so later calls that also miss
        // ANDROID_ID get the same UUID back.
        SharedPreferences prefs = context.getSharedPreferences("netease_mpay_oversea_codescanner", Context.MODE_PRIVATE);
        udid = prefs.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString("udid", udid).apply();
        }
        return udid;
    }
}
