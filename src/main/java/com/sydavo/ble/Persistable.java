package com.sydavo.ble;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row class TrDatabase stores: its table, the columns with their SQL types (paired by index),
 * the key column (null when a column type declares it), the values of one row and the clause
 * that finds that row again.
 */
interface Persistable {
    void readFromCursor(Cursor c);

    String getTableName();

    String[] getColumns();

    String[] getColumnTypes();

    String getPrimaryKey();

    ContentValues toContentValues();

    String getWhereClause();

    String[] getWhereArgs();
}
