/*
 * A debug log entry that also records an integer upload_state, stored as one extra database
 * column. Each override calls the DebugLogEntry version first and then appends or reads that one
 * column, so the parent's columns keep their order.
 */
package com.sydavo.ble;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

class UploadRecord extends DebugLogEntry {

    private Integer uploadState;

    public UploadRecord() {

    }

    @Override
    public void readFromCursor(Cursor c) {
        super.readFromCursor(c);
        // Assumes the cursor's query includes upload_state; its value is read as an int and boxed
        // into the Integer field.
        this.setUploadState(c.getInt(c.getColumnIndex("upload_state")));
    }

    public void setUploadState(Integer uploadState) {
        this.uploadState = uploadState;
    }

    @Override
    public String[] getColumns() {
        // The name is appended last, matching the position of INTEGER(4) in getColumnTypes, so
        // names and types stay aligned by index.
        String[] superCols = super.getColumns();
        List<String> cols = new ArrayList<String>();

        for (String col : superCols) {
            cols.add(col);
        }

        cols.add("upload_state");

        String[] colList = new String[cols.size()];

        for (int i = 0; i < colList.length; i++) {
            colList[i] = cols.get(i);
        }

        return colList;
    }

    @Override
    public String[] getColumnTypes() {
        String[] superColumnTypes = super.getColumnTypes();
        List<String> colTypes = new ArrayList<String>();

        for (String colType : superColumnTypes) {
            colTypes.add(colType);
        }

        // Must stay at the same index as upload_state in getColumns.
        colTypes.add("INTEGER(4)");

        String[] colTypeList = new String[colTypes.size()];
        for (int i = 0; i < colTypeList.length; i++) {
            colTypeList[i] = colTypes.get(i);
        }

        return colTypeList;
    }

    @Override
    public ContentValues toContentValues() {

        ContentValues contentValues = super.toContentValues();

        // Adds the one extra value to the parent's ContentValues; a record built by the
        // constructor still holds null until setUploadState or resetUploadState is called.
        ContentValuesWriter.putInt(contentValues, "upload_state", this.getUploadState());

        return contentValues;
    }

    public Integer getUploadState() {
        return uploadState;
    }

    /**
     * A reset stores 1, pending upload, the value getPendingDebugLogs selects.
     */
    public void resetUploadState() {
        this.setUploadState(1);
    }
}
