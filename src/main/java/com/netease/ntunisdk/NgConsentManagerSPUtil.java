/*
 * Persists consent-related settings in one private SharedPreferences file named by FILE_NAME, and
 * every static method here opens that same file through the Context it is given. setParam picks
 * the typed Editor put call from the runtime class of the value and falls back to toString for any
 * other type. getParam mirrors this by choosing the typed getter from the class of the default
 * value, so a key must be read with a default of the type it was stored with. Writes go through
 * apply, which queues the disk write instead of finishing it before returning. The public key
 * constants are the entry names callers pass in.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Map;

/**
 * 当前读取和保存的都是Preference轻型数据，非数据库数据
 * 适用于 boolean，int,float,long和String的数据
 */
@SuppressWarnings("unused")
public class NgConsentManagerSPUtil {

    private static final String TAG = "NgConsentManagerSPUtil";

    /**
     * All methods open this one file, so every key below shares a single namespace and clear()
     * wipes all of them together.
     */
    public static final String FILE_NAME = "unisdk_consentManager_data";

    public static final String LastCmpCFGTime = "last_cmp_cfg_time";
    public static final String LastCmpCFGH5Url = "last_cmp_cfg_country_h5_url";
    public static final String LastCmpCFGCountryMap = "last_cmp_cfg_country_map";
    public static final String LastCmpOpenTime = "last_cmp_open_time";
    public static final String LastCmpOpenCallback = "last_cmp_open_callback";

    public static final String AllPurposes = "cmp_all_purposes";
    public static final String EnabledPurposes = "cmp_enabled_purposes";

    public static final String AllVendors = "cmp_all_vendors";
    public static final String EnabledVendors = "cmp_enabled_vendors";

    public static final String LastCmpCFGEffectiveTime = "last_cmp_cfg_effective_time";

    /**
     * The value's runtime type selects the put call, and a type outside the five handled ones is
     * stored as text; for example, a Double 1.5 is saved as the String "1.5" and must later be
     * read with a String default. A null fieldVal fails every instanceof test and reaches
     * fieldVal.toString(), which throws NullPointerException.
     */
    public static void setParam(Context mContext, String fieldName, Object fieldVal) {

        UniSdkUtils.i(TAG, "setParam : " + fieldName + " | " + fieldVal);

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor fieldEditor = sharedPreferences.edit();
        if (fieldVal instanceof String) {
            fieldEditor.putString(fieldName, (String) fieldVal);
        } else if (fieldVal instanceof Integer) {
            fieldEditor.putInt(fieldName, (Integer) fieldVal);
        } else if (fieldVal instanceof Boolean) {
            fieldEditor.putBoolean(fieldName, (Boolean) fieldVal);
        } else if (fieldVal instanceof Float) {
            fieldEditor.putFloat(fieldName, (Float) fieldVal);
        } else if (fieldVal instanceof Long) {
            fieldEditor.putLong(fieldName, (Long) fieldVal);
        } else {
            fieldEditor.putString(fieldName, fieldVal.toString());
        }
        // apply() updates the in-memory copy immediately and writes to disk in the background, so
        // a getParam right after this already sees the new value.
        fieldEditor.apply();
    }

    /**
     * 读取存储的数据
     * defaultVal的类型决定读取的数据类型，类型不支持时返回null，出错时返回异常信息
     *
     * @param mContext     上下文
     * @param fieldName    存储键
     * @param defaultVal   默认值
     * @return Object
     */
    public static Object getParam(Context mContext, String fieldName, Object defaultVal) {

        UniSdkUtils.i(TAG, "getParam : " + fieldName + " | " + defaultVal);

        try {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            // The default must match the stored type; for example, reading a key saved as a String
            // with an Integer default makes getInt throw ClassCastException, which is caught
            // below.
            if (defaultVal instanceof String) {
                return sharedPreferences.getString(fieldName, (String) defaultVal);
            } else if (defaultVal instanceof Integer) {
                return sharedPreferences.getInt(fieldName, (Integer) defaultVal);
            } else if (defaultVal instanceof Boolean) {
                return sharedPreferences.getBoolean(fieldName, (Boolean) defaultVal);
            } else if (defaultVal instanceof Float) {
                return sharedPreferences.getFloat(fieldName, (Float) defaultVal);
            } else if (defaultVal instanceof Long) {
                return sharedPreferences.getLong(fieldName, (Long) defaultVal);
            }
        } catch (Exception e) {
            UniSdkUtils.i(TAG, "getParam exception : " + e.getMessage());
            return e.getMessage();
        }

        // Also reached when defaultVal is null, because null fails every instanceof check, even if
        // the key exists in the file.
        return null;
    }

    /**
     * 移除指定数据项
     *
     * @param mContext  上下文
     * @param fieldName String
     */
    public static void remove(Context mContext, String fieldName) {

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(fieldName);
        editor.apply();
    }

    /**
     * 清除所有数据
     *
     * @param mContext 上下文
     */
    public static void clear(Context mContext) {

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * 查询指定数据项是否存在
     *
     * @param mContext  上下文
     * @param fieldName String
     * @return boolean
     */
    public static boolean contains(Context mContext, String fieldName) {

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.contains(fieldName);
    }


    /**
     * 查询所有数据
     *
     * @param mContext 上下文
     * @return Map<String, ?>
     */
    public static Map<String, ?> getAll(Context mContext) {

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, Context.MODE_PRIVATE);
        // Values come back as whatever type setParam chose, so an entry written from a Double
        // appears here as a String.
        return sharedPreferences.getAll();
    }


}
