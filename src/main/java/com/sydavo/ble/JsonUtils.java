package com.sydavo.ble;

import android.util.Base64;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * JSON reads that give null for a missing or null value, and writes that never throw. Binary
 * values travel as Base64 text.
 */
final class JsonUtils {
    private JsonUtils() {
    }

    private static boolean hasValue(JSONObject o, String key) {
        return o != null && key != null && o.has(key) && !o.isNull(key);
    }

    public static String getString(JSONObject o, String key) {
        return hasValue(o, key) ? o.optString(key) : null;
    }

    public static Long getLong(JSONObject o, String key) {
        return hasValue(o, key) ? Long.valueOf(o.optLong(key)) : null;
    }

    /**
     * Null when the value is missing or is not Base64.
     */
    public static byte[] getBytes(JSONObject o, String key) {
        String text = getString(o, key);
        try {
            return text != null ? Base64.decode(text, Base64.DEFAULT) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String toJson(HashMap<String, Object> map) {
        return new JSONObject(map).toString();
    }

    /**
     * A null value leaves the key out; an enum is written by its name. Values JSON cannot hold,
     * such as NaN, are logged and left out.
     */
    public static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value instanceof Enum ? ((Enum<?>) value).name() : value);
        } catch (Exception e) {
            Logger.logWarningException(JsonUtils.class, "put", e);
        }
    }
}
