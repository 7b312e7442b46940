/*
 * Static helpers that put a column value into ContentValues only when the values object, the
 * column name and the value are all non-null. A null in any of the three leaves the values
 * unchanged. The putValue overloads pick the typed put method by argument type.
 */
package com.sydavo.ble;

import android.content.ContentValues;

final class ContentValuesWriter {
    public static void putDouble(ContentValues values, String name, Double value) {
        // Skipping a null value means the key is simply absent, so if these values feed an update,
        // that column keeps its stored value instead of being set to NULL.
        if (values != null && name != null && value != null) values.put(name, value);
    }

    public static void putInt(ContentValues values, String name, Integer value) {
        if (values != null && name != null && value != null) values.put(name, value);
    }

    public static void putLong(ContentValues values, String name, Long value) {
        if (values != null && name != null && value != null) values.put(name, value);
    }

    public static void putString(ContentValues values, String name, String value) {
        if (values != null && name != null && value != null) values.put(name, value);
    }

    public static void putBlob(ContentValues values, String name, byte[] value) {
        if (values != null && name != null && value != null) values.put(name, value);
    }

    /**
     * There is no Double overload of putValue; a Double can't convert to Integer or Long, so
     * Double values must go through putDouble directly.
     */
    public static void putValue(ContentValues values, String name, Integer value) {
        putInt(values, name, value);
    }

    public static void putValue(ContentValues values, String name, Long value) {
        putLong(values, name, value);
    }

    public static void putValue(ContentValues values, String name, String value) {
        putString(values, name, value);
    }

    public static void putValue(ContentValues values, String name, byte[] value) {
        putBlob(values, name, value);
    }
}
