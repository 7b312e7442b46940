/*
 * Represents one debug log record that is saved to the tr_debug_log table, restored from a Cursor
 * and turned into JSON. Severity is stored as its integer code and mapped back with fromCode. The
 * column names in getColumns, readFromCursor and toContentValues must stay in step, and
 * getColumnTypes must keep the same positions as getColumns. The id column declares itself as an
 * autoincrement primary key. getWhereClause and getWhereArgs select a row by id. toString gives a
 * compact local-time line with a one-letter severity.
 */
package com.sydavo.ble;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

class DebugLogEntry implements DataRecord, Persistable {
    /**
     * Codes 0 to 4 are what the severity column holds, so changing a constant's code changes the
     * meaning of rows already saved.
     */
    public enum Severity {
        All(0),
        Error(1),
        Warning(2),
        Info(3),
        Debug(4);

        /**
         * Unknown codes fall back to Debug: fromCode(9) and fromCode(-1) both give Debug, the same
         * result as fromCode(4).
         */
        public static Severity fromCode(int code) {
            switch (code) {
                case 0:
                    return All;
                case 1:
                    return Error;
                case 2:
                    return Warning;
                case 3:
                    return Info;
                case 4:
                    return Debug;
                default:
                    return Debug;
            }
        }

        private int code;

        Severity(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }
    }

    /**
     * Boxed fields stay null until set. readFromCursor fills all of them through primitive cursor
     * getters.
     */
    private Long id;
    private Long timestamp;
    private Severity severity;
    private String app;
    private String category;
    private String action;
    private String logMessage;
    private Long keySerial;
    private Long deviceSerial;
    private String otherContext;
    private String machineName;
    private Long actionDuration;

    public DebugLogEntry() {

    }

    /**
     * Maps each severity to the short label used in toString; for example, Warning gives "W" while
     * All is spelled out in full. A null severity throws NullPointerException at the switch.
     */
    public static final String severityLetter(Severity severity) {
        String s;

        switch (severity) {
            case All:
                s = "All";
                break;
            case Error:
                s = "E";
                break;
            case Warning:
                s = "W";
                break;
            case Info:
                s = "I";
                break;
            case Debug:
                s = "D";
                break;
            default:
                s = String.valueOf(severity.getCode());
        }

        return s;
    }

    public Long getId() {
        return this.id;
    }

    @Override
    public void readFromCursor(Cursor c) {
        // Each column is found by name, so column order in the query does not matter.
        // getColumnIndex returns -1 for a column that is absent.
        this.setId(c.getLong(c.getColumnIndex("id")));
        this.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
        // The stored code goes through fromCode, so an out-of-range value reads back as Debug.
        this.setSeverity(Severity.fromCode(c.getInt(c.getColumnIndex("severity"))));
        this.setApp(c.getString(c.getColumnIndex("app")));
        this.setCategory(c.getString(c.getColumnIndex("category")));
        this.setAction(c.getString(c.getColumnIndex("action")));
        this.setLogMessage(c.getString(c.getColumnIndex("log_message")));
        this.setKeySerial(c.getLong(c.getColumnIndex("key_serial")));
        this.setDeviceSerial(c.getLong(c.getColumnIndex("device_serial")));
        this.setOtherContext(c.getString(c.getColumnIndex("other_context")));
        this.setMachineName(c.getString(c.getColumnIndex("machine_name")));
        this.setActionDuration(c.getLong(c.getColumnIndex("action_duration")));
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setApp(String app) {
        this.app = app;
    }

    @Override
    public final void fillFromJson(JSONObject o) {
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setKeySerial(Long keySerial) {
        this.keySerial = keySerial;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getApp() {
        return this.app;
    }

    public void setDeviceSerial(Long deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getCategory() {
        return category;
    }

    public void setActionDuration(Long actionDuration) {
        this.actionDuration = actionDuration;
    }

    public void setOtherContext(String otherContext) {
        this.otherContext = otherContext;
    }

    public String getAction() {
        return this.action;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getLogMessage() {
        return this.logMessage;
    }

    public Long getKeySerial() {
        return this.keySerial;
    }

    @Override
    public final String getTableName() {
        return "tr_debug_log";
    }

    @Override
    public String[] getColumns() {
        String[] s = new String[]{"id", "timestamp", "severity",
                "app", "category", "action", "log_message", "key_serial",
                "device_serial", "other_context", "machine_name", "action_duration"};
        return s;
    }

    @Override
    public String[] getColumnTypes() {
        // Each entry matches getColumns by position. The id column carries its own PRIMARY KEY
        // AUTOINCREMENT declaration, and severity holds the 0 to 4 code.
        String[] s = new String[]{"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(8)", "INTEGER(4)",
                "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER(8)",
                "INTEGER(8)", "TEXT", "TEXT", "INTEGER(8)"};
        return s;
    }

    /**
     * Returns null because the primary key is declared inside the id column's type string instead.
     */
    @Override
    public final String getPrimaryKey() {
        return null;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        ContentValuesWriter.putLong(values, "id", this.getId());
        ContentValuesWriter.putLong(values, "timestamp", this.getTimestamp());
        // Writes the numeric code rather than the name. Severity must be set, or calling getCode
        // on it throws.
        ContentValuesWriter.putInt(values, "severity", this.getSeverity().getCode());
        ContentValuesWriter.putString(values, "app", this.getApp());
        ContentValuesWriter.putString(values, "category", this.getCategory());
        ContentValuesWriter.putString(values, "action", this.getAction());
        ContentValuesWriter.putString(values, "log_message", this.getLogMessage());
        ContentValuesWriter.putLong(values, "key_serial", this.getKeySerial());
        ContentValuesWriter.putLong(values, "device_serial", this.getDeviceSerial());
        ContentValuesWriter.putString(values, "other_context", this.getOtherContext());
        ContentValuesWriter.putString(values, "machine_name", this.getMachineName());
        ContentValuesWriter.putLong(values, "action_duration", this.getActionDuration());

        return values;
    }

    @Override
    public final String getWhereClause() {
        // Produces "id = ?", and the id is bound as text through getWhereArgs.
        return String.format("%s = ?", "id");
    }

    @Override
    public final String[] getWhereArgs() {
        return new String[]{String.valueOf(this.getId())};
    }

    public Long getDeviceSerial() {
        return this.deviceSerial;
    }

    public String getOtherContext() {
        return this.otherContext;
    }

    public String getMachineName() {
        return this.machineName;
    }

    public Long getActionDuration() {
        return this.actionDuration;
    }

    /**
     * Uses key names that differ from the table columns, formats the timestamp with
     * DateUtils.formatIsoMillis and leaves out the local row id.
     */
    @Override
    public final JSONObject toJson() {
        JSONObject o = new JSONObject();

        JsonUtils.put(o, "EntryDate", DateUtils.formatIsoMillis(this.getTimestamp()));
        JsonUtils.put(o, "Severity", this.getSeverity());
        JsonUtils.put(o, "App", this.getApp());
        JsonUtils.put(o, "Category", this.getCategory());
        JsonUtils.put(o, "Action", this.getAction());
        JsonUtils.put(o, "LogMessage", this.getLogMessage());
        JsonUtils.put(o, "KeySerialNumber", this.getKeySerial());
        JsonUtils.put(o, "DeviceSerialNumber", this.getDeviceSerial());
        JsonUtils.put(o, "OtherContext", this.getOtherContext());
        JsonUtils.put(o, "MachineName", this.getMachineName());
        JsonUtils.put(o, "ActionDuration", this.getActionDuration());

        return o;
    }

    @Override
    public String toString() {
        String s = super.toString();

        try {
            // Formats as time, severity letter, category/action:message, for example "<local
            // time>, E/Net:Upload, failed". A null timestamp throws while unboxing for new Date,
            // and the catch then keeps the default Object text.
            s = String.format(Locale.getDefault(), "%s, %s/%s:%s, %s",
                    DateUtils.formatDate(new Date(this.timestamp), "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getDefault()),
                    severityLetter(this.severity),
                    this.category,
                    this.action,
                    this.logMessage);
        } catch (Exception ex) {
            //do nothing
        }

        return s;
    }
}
