/*
 * Stores one typed configuration value under a string id and maps it to and from a row of the
 * tr_config table, with the columns id, type and val. Each typed setter also records the
 * ValueType. That type decides which field toContentValues writes and which cursor getter
 * readFromCursor uses. Booleans are kept as the Integer 1 or 0. getWhereClause and getWhereArgs
 * select the row by its id.
 */
package com.sydavo.ble;

import android.content.ContentValues;
import android.database.Cursor;

final class ConfigEntry implements Persistable {
    /**
     * Only the field that matches type is meaningful. The typed setters do not clear the other
     * fields, so after setInt followed by setText the old int still sits in intValue.
     */
    private String id;
    private Long longValue;
    private Integer intValue;
    private String textValue;
    private byte[] blobValue;
    private Double doubleValue;

    /**
     * The constant names are written to the type column and read back with valueOf, so they act as
     * the stored format; renaming a constant stops saved rows of that type from loading.
     */
    public enum ValueType {
        Integer,
        Long,
        String,
        Blob,
        Double
    }

    private ValueType type;

    /**
     * Leaves id and type null until a setter or readFromCursor fills them. valueAsString and
     * toContentValues switch on type, so it must be set before they run.
     */
    public ConfigEntry() {

    }

    public ConfigEntry(String id, int val) {
        this.setId(id);
        this.setInt(val);
    }

    public ConfigEntry(String id, long val) {
        this.setId(id);
        this.setLong(val);
    }

    public ConfigEntry(String id, String val) {
        this.setId(id);
        this.setText(val);
    }

    public ConfigEntry(String id, boolean val) {
        this.setId(id);
        this.setBoolean(val);
    }

    public ConfigEntry(String id, byte[] val) {
        this.setId(id);
        this.setBlob(val);
    }

    /**
     * Builds the value text for toString, with blobs turned into hex by StringUtils.toHexString.
     * If type is null the switch throws NullPointerException, which toString catches.
     */
    private String valueAsString() {
        String s = "null";

        switch (this.type) {
            case Integer:
                s = String.valueOf(this.getInt());
                break;
            case Long:
                s = String.valueOf(this.getLong());
                break;
            case String:
                s = this.getText();
                break;
            case Blob:
                s = StringUtils.toHexString(this.getBlob());
                break;
            case Double:
                s = String.valueOf(this.getDouble());
                break;
        }

        return s;
    }

    public final String getId() {
        return id;
    }

    public final void setDouble(double doubleValue) {
        this.setType(ValueType.Double);
        this.doubleValue = doubleValue;
    }

    public final void setInt(int intValue) {
        this.setType(ValueType.Integer);
        this.intValue = intValue;
    }

    public final void setLong(long longValue) {
        this.setType(ValueType.Long);
        this.longValue = longValue;
    }

    @Override
    public final void readFromCursor(Cursor c) {
        this.setId(c.getString(c.getColumnIndex("id")));
        // valueOf throws IllegalArgumentException for a stored type string that matches no
        // constant.
        this.setType(ConfigEntry.ValueType.valueOf(c.getString(c.getColumnIndex("type"))));

        // Clears every value first, so a reused instance keeps nothing from an earlier row of
        // another type.
        this.intValue = null;
        this.longValue = null;
        this.textValue = null;
        this.blobValue = null;
        this.doubleValue = null;

        switch (this.type) {
            case Integer:
                this.setInt(c.getInt(c.getColumnIndex("val")));
                break;
            case Long:
                this.setLong(c.getLong(c.getColumnIndex("val")));
                break;
            case String:
                this.setText(c.getString(c.getColumnIndex("val")));
                break;
            case Blob:
                this.setBlob(c.getBlob(c.getColumnIndex("val")));
                break;
            case Double:
                this.setDouble(c.getDouble(c.getColumnIndex("val")));
                break;
        }
    }

    public final void setType(ValueType type) {
        this.type = type;
    }

    public final void setId(String id) {
        this.id = id;
    }

    /**
     * The value is stored with type Integer, so a boolean reads back from the database as an
     * Integer entry: true becomes 1 and false becomes 0.
     */
    public final void setBoolean(boolean boolValue) {
        this.setInt(boolValue ? 1 : 0);
    }

    public final void setBlob(byte[] blobValue) {
        this.setType(ValueType.Blob);
        this.blobValue = blobValue;
    }

    public final ValueType getType() {
        return type;
    }

    public final void setText(String textValue) {
        this.setType(ValueType.String);
        this.textValue = textValue;
    }

    public final int getInt() {
        return intValue;
    }

    public final long getLong() {
        return longValue;
    }

    /**
     * True only when the stored int is exactly 1, so 0, 2 and -1 all give false.
     */
    public final boolean getBoolean() {
        return this.intValue == 1;
    }

    public final String getText() {
        return textValue;
    }

    public final byte[] getBlob() {
        return blobValue;
    }

    @Override
    public final String getTableName() {
        return "tr_config";
    }

    @Override
    public final String[] getColumns() {
        String[] s = new String[]{"id", "type", "val"};
        return s;
    }

    @Override
    public final String[] getColumnTypes() {
        // val is declared TEXT for every value type. readFromCursor picks the getter from the type
        // column, not from this declaration.
        String[] s = new String[]{"TEXT", "INTEGER(4)", "TEXT"};
        return s;
    }

    @Override
    public final String getPrimaryKey() {
        return "id";
    }

    @Override
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        ContentValuesWriter.putString(values, "id", this.getId());
        ContentValuesWriter.putString(values, "type", this.getType().name());

        switch (this.type) {
            case Integer:
                ContentValuesWriter.putInt(values, "val", this.getInt());
                break;
            case Long:
                ContentValuesWriter.putLong(values, "val", this.getLong());
                break;
            case String:
                ContentValuesWriter.putString(values, "val", this.getText());
                break;
            case Blob:
                ContentValuesWriter.putBlob(values, "val", this.getBlob());
                break;
            case Double:
                ContentValuesWriter.putDouble(values, "val", this.getDouble());
                break;
        }

        return values;
    }

    @Override
    public final String getWhereClause() {
        // Produces "id = ?", and the id itself is bound through getWhereArgs.
        return String.format("%s = ?", "id");
    }

    @Override
    public final String[] getWhereArgs() {
        return new String[]{this.getId()};
    }

    public final double getDouble() {
        return doubleValue;
    }

    @Override
    public String toString() {
        String s = super.toString();

        // Any exception here, such as a null type, leaves the default Object text in s.
        try {
            s = String.format("field=%s, type=%s, value=%s",
                    this.getId(),
                    this.getType(),
                    this.valueAsString());
        } catch (Exception ex) {
            //do nothing
        }

        return s;
    }
}
