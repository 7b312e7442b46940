/*
 * Static helpers that read one named column from the cursor's current row into a boxed value. Each
 * readXxxOr method starts from the caller's default and replaces it only when the cursor and name
 * are non-null, the column exists in the cursor and the cell is not SQL NULL. The readXxx forms
 * pass null as that default. A cursor that lacks a column therefore yields the default instead of
 * failing.
 */
package com.sydavo.ble;

import android.database.Cursor;

final class CursorReader {
    //region Cursor Reader
    public static Double readDoubleOr(Cursor c, String name, Double def) {
        Double result = def;
        if (c != null && name != null) {
            int col = c.getColumnIndex(name);
            // getColumnIndex returns -1 for an unknown name. The isNull check makes a NULL cell
            // give the default rather than whatever getDouble returns for NULL.
            if (col >= 0) if (!c.isNull(col)) result = c.getDouble(col);
        }
        return result;
    }

    public static Integer readInt(Cursor c, String name) {
        // With null as the default, a missing column and a NULL cell both come back as null, so
        // callers can't tell the two apart.
        return readIntOr(c, name, null);
    }

    public static Integer readIntOr(Cursor c, String name, Integer def) {
        Integer result = def;
        if (c != null && name != null) {
            int col = c.getColumnIndex(name);
            if (col >= 0) if (!c.isNull(col)) result = c.getInt(col);
        }
        return result;
    }

    public static Long readLongOr(Cursor c, String name, Long def) {
        Long result = def;
        if (c != null && name != null) {
            int col = c.getColumnIndex(name);
            if (col >= 0) if (!c.isNull(col)) result = c.getLong(col);
        }
        return result;
    }

    public static String readStringOr(Cursor c, String name, String def) {
        String result = def;
        if (c != null && name != null) {
            int col = c.getColumnIndex(name);
            if (col >= 0) if (!c.isNull(col)) result = c.getString(col);
        }
        return result;
    }

    public static byte[] readBlobOr(Cursor c, String name, byte[] def) {
        byte[] result = def;
        if (c != null && name != null) {
            int col = c.getColumnIndex(name);
            if (col >= 0) if (!c.isNull(col)) result = c.getBlob(col);
        }
        return result;
    }

    public static Long readLong(Cursor c, String name) {
        return readLongOr(c, name, null);
    }

    public static Double readDouble(Cursor c, String name) {
        return readDoubleOr(c, name, null);
    }

    public static byte[] readBlob(Cursor c, String name) {
        return readBlobOr(c, name, null);
    }

    public static String readString(Cursor c, String name) {
        return readStringOr(c, name, null);
    }
}
