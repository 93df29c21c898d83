/*
 * Copies a map's entries into a new JSONObject, returning an empty object for a null map and
 * skipping any entry JSONObject.put rejects, such as a non-finite double.
 */
package com.netease.ntunisdk.base.utils;

import org.json.JSONObject;

import java.util.Map;

public class StrUtil {
    public static JSONObject mapToJson(Map<String, ?> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (Exception ignored) {
            }
        }
        return json;
    }
}
