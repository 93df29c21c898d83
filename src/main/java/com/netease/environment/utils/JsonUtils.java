/*
 * Builds review results as JSON text. One private builder puts code, message, an id field and
 * returnCode, and the public forms choose the id field's name and value.
 */
package com.netease.environment.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 审核结果: {"code":..,"message":..,"regularId":..(替换为"regularIds"),"returnCode":..}
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";

    public static String getResultJsonString(int code, String message, String regularId, String returnCode) {
        return toJsonString(code, message, "regularId", regularId, returnCode);
    }

    /**
     * The ids go out as a JSON array under "regularIds", for example ["3","7"].
     */
    public static String getResultJsonString(int code, String message, List<String> regularIds, String returnCode) {
        return toJsonString(code, message, "regularIds", new JSONArray(regularIds), returnCode);
    }

    public static String getExceptionJsonString(Exception e, String returnCode) {
        // An exception becomes code 100, with its toString as the message and "-1" as the id.
        return getResultJsonString(100, e.toString(), "-1", returnCode);
    }

    private static String toJsonString(int code, String message, String idName, Object id, String returnCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
            // org.json's put removes the key when the value is null, so a null id leaves the field
            // out.
            json.put(idName, id);
            json.put("returnCode", returnCode);
        } catch (JSONException e) {
            LogUtils.error(TAG, e.toString());
        }
        return json.toString();
    }
}
