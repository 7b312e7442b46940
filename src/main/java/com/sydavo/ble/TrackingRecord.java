/*
 * Holds one row of the tr_tracking table and moves it between forms: filled from a SessionSummary
 * by fromPacket, written out as ContentValues, read back from a Cursor row, and rendered as JSON.
 * The column list, the type list, the base schema and the add-column statements together describe
 * the table. The migration recreates the table with only the 21 base columns; the other 12 columns
 * come from getAddColumnStatements. Rows are matched by id through getWhereClause and
 * getWhereArgs.
 */
package com.sydavo.ble;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class TrackingRecord implements DataRecord, Persistable {
    /**
     * Every field is boxed so that null can mean no value. Each maps to a column literal that must
     * match across getColumns, toContentValues and readFromCursor.
     */
    private Long keySerial;
    private Long deviceSerial;
    private Long deviceSystemCode;
    private Long activityTimestamp;
    private Long actionDuration;
    private Long keyboxCommDuration;
    private Long brokerReferenceTime;
    private Long connectRetries;
    private Long txMissedPacketRequestCount;
    private Long txRetryPackets;
    private Long txTotalPackets;
    private Long rxMissedPacketRequestCount;
    private Long rxTotalPackets;
    private Long brokerTimeAdjustment;
    private Long keyboxErrorCode;
    private Long trErrorCode;
    private Long lastCommandId;
    private Long keyTimestamp;
    private byte[] deviceBatteryStatus;
    private Double latitude;
    private Double longitude;
    private Double locationAccuracy;
    private Long locationTimestamp;
    private Long remoteProgrammingId;
    private String keyholderInfo;
    /**
     * id is the AUTOINCREMENT key column. It stays null until set, and a null id is left out of
     * toContentValues, so an insert lets SQLite assign one.
     */
    private Long id;
    private Integer operationCode;
    private String operationReason;
    private String optField0;
    private String optField1;
    /**
     * This is the only field with a non-null starting value; the constructor sets it to 0.
     */
    private Integer downloadType;
    private Long kbAction;
    private String logTag;

    //region Columns
    @Override
    public String getTableName() {
        // The same table name appears as a literal in getAddColumnStatements and
        // getMigrationStatements, so renaming the table means changing all of them.
        return "tr_tracking";
    }

    @Override
    public final String[] getColumns() {
        // This is the full current column list: the 21 base columns from getBaseColumnNames, then the
        // 12 added by getAddColumnStatements, 33 in all.
        return new String[]{
                "id",
                "operation_code",
                "key_serial",
                "device_serial",
                "device_system_code",
                "activity_timestamp",
                "key_timestamp",
                "device_battery_status",
                "latitude",
                "longitude",
                "location_accuracy",
                "location_timestamp",
                "operation_reason",
                "opt_field0",
                "opt_field1",
                "remote_programming_id",
                "action_duration",
                "keybox_comm_duration",
                "keyholder_info",
                "download_type",
                "broker_reference_time",
                "connect_retries",
                "keybox_error_code",
                "tr_error_code",
                "last_command_id",
                "rx_missed_packet_request_count",
                "rx_total_packets",
                "tx_missed_packet_request_count",
                "tx_retry_packets",
                "tx_total_packets",
                "broker_time_adjustment",
                "log_tag",
                "kb_action"
        };
    }

    /**
     * The entries pair by index with getColumns, so both arrays must keep the same length (33) and
     * the same order. For example, index 7 is device_battery_status with BLOB, and index 31 is
     * log_tag with TEXT.
     */
    @Override
    public final String[] getColumnTypes() {
        return new String[]{"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(4)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)",
                "INTEGER(8)", "INTEGER(8)", "BLOB", "REAL", "REAL", "REAL", "INTEGER(8)", "TEXT", "TEXT", "TEXT",
                "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "TEXT", "INTEGER(4)", "INTEGER(8)", "INTEGER(8)",
                "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)",
                "INTEGER(8)", "INTEGER(8)", "TEXT", "INTEGER(8)"};
    }

    @Override
    public final String getPrimaryKey() {
        // Returns null instead of a column name; id gets its key role from its type string in
        // getColumnTypes.
        return null;
    }

    @Override
    public final String getWhereClause() {
        // Rows are matched by id alone, and getWhereArgs must supply exactly one argument.
        return String.format("%s = ?", "id");
    }

    @Override
    public final String[] getWhereArgs() {
        // String.valueOf on a null id gives the text "null", so this argument only matches a real
        // row after id has been set.
        return new String[]{String.valueOf(getId())};
    }

    /**
     * This is the base schema used by the migration rebuild. It must list exactly the keys of
     * getBaseColumnTypes, since the copy names these columns in both the old and the new table.
     */
    public static final String[] getBaseColumnNames() {
        return new String[]{
                "id",
                "operation_code",
                "key_serial",
                "device_serial",
                "device_system_code",
                "activity_timestamp",
                "key_timestamp",
                "device_battery_status",
                "latitude",
                "longitude",
                "location_accuracy",
                "location_timestamp",
                "operation_reason",
                "opt_field0",
                "opt_field1",
                "remote_programming_id",
                "action_duration",
                "keybox_comm_duration",
                "keyholder_info",
                "download_type",
                "broker_reference_time"
        };
    }

    public static Map<String, String> getBaseColumnTypes() {
        // The keys must equal getBaseColumnNames, and each type must equal the entry for the same
        // column in getColumnTypes. A HashMap carries no column order.
        final Map<String, String> map = new HashMap<>();
        map.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        map.put("operation_code", "INTEGER(4)");
        map.put("key_serial", "INTEGER(8)");
        map.put("device_serial", "INTEGER(8)");
        map.put("device_system_code", "INTEGER(8)");
        map.put("activity_timestamp", "INTEGER(8)");
        map.put("key_timestamp", "INTEGER(8)");
        map.put("device_battery_status", "BLOB");
        map.put("latitude", "REAL");
        map.put("longitude", "REAL");
        map.put("location_accuracy", "REAL");
        map.put("location_timestamp", "INTEGER(8)");
        map.put("operation_reason", "TEXT");
        map.put("opt_field0", "TEXT");
        map.put("opt_field1", "TEXT");
        map.put("remote_programming_id", "INTEGER(8)");
        map.put("action_duration", "INTEGER(8)");
        map.put("keybox_comm_duration", "INTEGER(8)");
        map.put("keyholder_info", "TEXT");
        map.put("download_type", "INTEGER(4)");
        map.put("broker_reference_time", "INTEGER(8)");
        return map;
    }

    public static ArrayList<String> getAddColumnStatements() {
        // Each statement adds one of the 12 columns that follow the base set in getColumns, with
        // the same type. A new column needs an entry here, in getColumns and getColumnTypes, and
        // in toContentValues and readFromCursor.
        ArrayList<String> list = new ArrayList<>();
        list.add(SqlUtils.addColumn("tr_tracking",
                "connect_retries",
                "INTEGER(8)"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "keybox_error_code",
                "INTEGER(8)"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "tr_error_code",
                "INTEGER(8)"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "last_command_id",
                "INTEGER(8)"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "rx_missed_packet_request_count",
                "INTEGER(8)"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "rx_total_packets",
                "INTEGER(8)"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "tx_missed_packet_request_count",
                "INTEGER(8)"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "tx_retry_packets",
                "INTEGER(8)"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "tx_total_packets",
                "INTEGER(8)"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "broker_time_adjustment",
                "INTEGER(8)"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "log_tag",
                "TEXT"
        ));
        list.add(SqlUtils.addColumn("tr_tracking",
                "kb_action",
                "INTEGER(8)"
        ));
        return list;
    }

    public static ArrayList<String> getMigrationStatements() {
        ArrayList<String> list = new ArrayList<>();
        // Order matters. The rename frees the name tr_tracking for the new table, the copy reads
        // the 21 base columns from the old table, and only then is the old table dropped. Values
        // in columns outside the base set do not carry over.
        list.add(SqlUtils.renameTable("tr_tracking", "tr_tracking_old"));
        list.add(SqlUtils.createTable("tr_tracking", getBaseColumnTypes(), null));
        list.add(SqlUtils.copyTable("tr_tracking_old", "tr_tracking", getBaseColumnNames()));
        list.add(SqlUtils.dropTable("tr_tracking_old"));
        return list;
    }
    //endregion

    /**
     * Initializes a new instance of the <code>TrackingRecord</code> class.
     */
    public TrackingRecord() {
        // A new record therefore writes download_type 0. readFromCursor replaces it with null when
        // the column is NULL or absent.
        setDownloadType(0);
    }

    //region Getters / Setters
    public final Long getId() {
        return id;
    }

    public final void setId(Long value) {
        id = value;
    }

    public final Integer getOperationCode() {
        return operationCode;
    }

    public final void setOperationCode(Integer value) {
        operationCode = value;
    }

    public final Long getKeySerial() {
        return keySerial;
    }

    public final void setKeySerial(Long value) {
        keySerial = value;
    }

    public final Long getDeviceSerial() {
        return deviceSerial;
    }

    public final void setDeviceSerial(Long value) {
        deviceSerial = value;
    }

    public final Long getDeviceSystemCode() {
        return deviceSystemCode;
    }

    public final void setDeviceSystemCode(Long value) {
        deviceSystemCode = value;
    }

    public final Long getKeyTimestamp() {
        return keyTimestamp;
    }

    public final void setKeyTimestamp(Long value) {
        keyTimestamp = value;
    }

    public final void setActivityTimestamp(Long value) {
        activityTimestamp = value;
    }

    public final Long getActivityTimestamp() {
        return activityTimestamp;
    }

    public final byte[] getDeviceBatteryStatus() {
        return deviceBatteryStatus;
    }

    public final void setDeviceBatteryStatus(byte[] value) {
        deviceBatteryStatus = value;
    }

    public final Double getLatitude() {
        return latitude;
    }

    public final void setLatitude(Double value) {
        latitude = value;
    }

    public final Double getLongitude() {
        return longitude;
    }

    public final void setLongitude(Double value) {
        longitude = value;
    }

    public final Double getLocationAccuracy() {
        return locationAccuracy;
    }

    public final void setLocationAccuracy(Double value) {
        locationAccuracy = value;
    }

    public final Long getLocationTimestamp() {
        return locationTimestamp;
    }

    public final void setLocationTimestamp(Long value) {
        locationTimestamp = value;
    }

    public final String getOperationReason() {
        return operationReason;
    }

    public final void setOperationReason(String value) {
        operationReason = value;
    }

    public final Long getRemoteProgrammingId() {
        return remoteProgrammingId;
    }

    public final void setRemoteProgrammingId(Long value) {
        remoteProgrammingId = value;
    }

    public final String getOptField0() {
        return optField0;
    }

    public final void setOptField0(String value) {
        optField0 = value;
    }

    public final String getOptField1() {
        return optField1;
    }

    public final void setOptField1(String value) {
        optField1 = value;
    }

    public void setConnectRetries(Long value) {
        connectRetries = value;
    }

    public Long getConnectRetries() {
        return connectRetries;
    }

    public void setKeyboxErrorCode(Long value) {
        keyboxErrorCode = value;
    }

    public Long getKeyboxErrorCode() {
        return keyboxErrorCode;
    }

    public void setTrErrorCode(Long value) {
        trErrorCode = value;
    }

    public Long getTrErrorCode() {
        return trErrorCode;
    }

    public void setLastCommandId(Long value) {
        lastCommandId = value;
    }

    public Long getLastCommandId() {
        return lastCommandId;
    }

    public void setTxMissedPacketRequestCount(Long value) {
        txMissedPacketRequestCount = value;
    }

    public Long getTxMissedPacketRequestCount() {
        return txMissedPacketRequestCount;
    }

    public void setTxRetryPackets(Long value) {
        txRetryPackets = value;
    }

    public Long getTxRetryPackets() {
        return txRetryPackets;
    }

    public void setTxTotalPackets(Long value) {
        txTotalPackets = value;
    }

    public Long getTxTotalPackets() {
        return txTotalPackets;
    }

    public void setRxMissedPacketRequestCount(Long value) {
        rxMissedPacketRequestCount = value;
    }

    public Long getRxMissedPacketRequestCount() {
        return rxMissedPacketRequestCount;
    }

    public void setRxTotalPackets(Long value) {
        rxTotalPackets = value;
    }

    public Long getRxTotalPackets() {
        return rxTotalPackets;
    }

    public void setBrokerTimeAdjustment(Long value) {
        brokerTimeAdjustment = value;
    }

    public Long getBrokerTimeAdjustment() {
        return brokerTimeAdjustment;
    }

    public void setLogTag(String value) {
        logTag = value;
    }

    public String getLogTag() {
        return logTag;
    }

    public void setKbAction(Long value) {
        kbAction = value;
    }

    public Long getKbAction() {
        return kbAction;
    }

    public final Integer getDownloadType() {
        return downloadType;
    }

    public final void setDownloadType(Integer value) {
        downloadType = value;
    }


    public final Long getBrokerReferenceTime() {
        return brokerReferenceTime;
    }

    public final void setBrokerReferenceTime(Long value) {
        brokerReferenceTime = value;
    }

    public final Long getActionDuration() {
        return actionDuration;
    }

    public final void setActionDuration(Long value) {
        actionDuration = value;
    }

    public final Long getKeyboxCommDuration() {
        return keyboxCommDuration;
    }

    public final void setKeyboxCommDuration(Long value) {
        keyboxCommDuration = value;
    }
    //endregion

    public final String getKeyholderInfo() {
        return keyholderInfo;
    }

    public final void setKeyholderInfo(String value) {
        keyholderInfo = value;
    }

    //region Formatting
    private String getOperationCodeHex() {
        // Integer.toHexString takes an int, so a null operationCode fails when it is unboxed. For
        // example, 10 becomes hex "A", which padLeft receives with '0' and width 2.
        return StringUtils.padLeft(Integer.toHexString(operationCode).toUpperCase(), '0', 2);
    }

    private String getBatteryLevelText() {
        // Byte 0 is read only when the array has at least two bytes; a null, empty or one-byte
        // status reports level 0.
        final int level = deviceBatteryStatus != null && deviceBatteryStatus.length > 1 ? ByteUtil.byteAt(deviceBatteryStatus, 0) : 0;
        return String.valueOf(level);
    }

    private String getSystemCodeHex() {
        // A null system code gives null. Otherwise the value is upper-case hex (255 gives "FF")
        // passed to padLeft with width 4.
        return deviceSystemCode != null ? StringUtils.padLeft(Long.toHexString(deviceSystemCode).toUpperCase(), '0', 4) : null;
    }

    private String toNotesJson() {
        // Builds a separate JSON object of the diagnostic counters and returns its text, which
        // toJson stores under Notes.
        JSONObject json = new JSONObject();
        writeJson(json);
        return json.toString();
    }

    private void writeJson(JSONObject json) {
        JsonUtils.put(json, "kbErrCode", toHexString(getKeyboxErrorCode()));
        JsonUtils.put(json, "trErrCode", toHexString(getTrErrorCode()));
        JsonUtils.put(json, "connRetry", getConnectRetries());
        JsonUtils.put(json, "txTot", getTxTotalPackets());
        JsonUtils.put(json, "rxTot", getRxTotalPackets());
        JsonUtils.put(json, "txMiss", getTxMissedPacketRequestCount());
        JsonUtils.put(json, "rxMiss", getRxMissedPacketRequestCount());
        JsonUtils.put(json, "txRetry", getTxRetryPackets());
        JsonUtils.put(json, "lastCommand", toHexString(getLastCommandId()));
        // kbAction is turned into a name through KeyboxTask.actionName only when present; the
        // other entries are passed to JsonUtils.put even when null.
        if (kbAction != null) JsonUtils.put(json, "kbAction", KeyboxTask.actionName(kbAction.intValue()));
        JsonUtils.put(json, "logTag", getLogTag());
    }

    private String formatTimestamp(Long timestamp) {
        return DateUtils.formatIsoMillis(timestamp);
    }

    private String toHexString(Long value) {
        // Null stays null, and 255 gives "FF". Negative values print as 16 two's-complement
        // digits, so -1 gives "FFFFFFFFFFFFFFFF".
        return value != null ? Long.toHexString(value).toUpperCase() : null;
    }
    //endregion

    @Override
    public String toString() {
        // Falls back to Object.toString if building the ContentValues throws.
        try {
            return toContentValues().toString();
        } catch (Exception e) {
            return super.toString();
        }
    }

    @Override
    public JSONObject toJson() {
        // The no-argument form nests the diagnostics under Notes as a single string.
        return toJson(true);
    }

    public JSONObject toJson(boolean notes) {
        // Dates go through formatTimestamp. KeyEntryDate is the clock time at the call, so two
        // calls on the same record can give different output.
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "DeviceSerial", getDeviceSerial());
        JsonUtils.put(json, "KeySerial", getKeySerial());
        JsonUtils.put(json, "ActivityDate", formatTimestamp(getActivityTimestamp()));
        // This unboxes operationCode, so toJson needs operationCode to be set.
        JsonUtils.put(json, "OperationCode", getOperationCodeHex());
        JsonUtils.put(json, "DownloadType", getDownloadType());
        JsonUtils.put(json, "DeviceBatteryLevel", getBatteryLevelText());
        JsonUtils.put(json, "KeyholderInfo", getKeyholderInfo());
        JsonUtils.put(json, "SystemCode", getSystemCodeHex());
        JsonUtils.put(json, "KeyTime", formatTimestamp(getKeyTimestamp()));
        JsonUtils.put(json, "Opt1", getOptField0());
        JsonUtils.put(json, "Opt2", getOptField1());
        JsonUtils.put(json, "gpsLatitue", getLatitude());
        JsonUtils.put(json, "gpsLongitude", getLongitude());
        JsonUtils.put(json, "gpsAccuracy", getLocationAccuracy());
        JsonUtils.put(json, "gpsDate", formatTimestamp(getLocationTimestamp()));
        JsonUtils.put(json, "OperationReason", getOperationReason());
        JsonUtils.put(json, "RemoteProgrammingCommandID", getRemoteProgrammingId());
        JsonUtils.put(json, "OperationDurationMS", getActionDuration());
        JsonUtils.put(json, "OperationCommDurationMS", getKeyboxCommDuration());
        JsonUtils.put(json, "HostEventDate", formatTimestamp(getBrokerReferenceTime()));
        JsonUtils.put(json, "KeyEntryDate", formatTimestamp(System.currentTimeMillis()));
        // With notes true, the diagnostics go in as one JSON string under Notes; with false, the
        // same keys are written at the top level of this object.
        if (notes) {
            JsonUtils.put(json, "Notes", toNotesJson());
        } else {
            writeJson(json);
        }
        return json;
    }

    //region Persistable
    @Override
    public void fillFromJson(JSONObject json) {
    }
    //endregion

    @Override
    public final ContentValues toContentValues() {
        // ContentValuesWriter skips null fields, so a null id leaves id out, and a record from the
        // constructor still writes download_type 0. The 33 keys here must match getColumns.
        ContentValues values = new ContentValues();
        ContentValuesWriter.putLong(values, "id", getId());
        ContentValuesWriter.putInt(values, "operation_code", getOperationCode());
        ContentValuesWriter.putLong(values, "key_serial", getKeySerial());
        ContentValuesWriter.putLong(values, "device_serial", getDeviceSerial());
        ContentValuesWriter.putLong(values, "device_system_code", getDeviceSystemCode());
        ContentValuesWriter.putLong(values, "activity_timestamp", getActivityTimestamp());
        ContentValuesWriter.putLong(values, "key_timestamp", getKeyTimestamp());
        ContentValuesWriter.putBlob(values, "device_battery_status", getDeviceBatteryStatus());
        ContentValuesWriter.putDouble(values, "latitude", getLatitude());
        ContentValuesWriter.putDouble(values, "longitude", getLongitude());
        ContentValuesWriter.putDouble(values, "location_accuracy", getLocationAccuracy());
        ContentValuesWriter.putLong(values, "location_timestamp", getLocationTimestamp());
        ContentValuesWriter.putString(values, "operation_reason", getOperationReason());
        ContentValuesWriter.putString(values, "opt_field0", getOptField0());
        ContentValuesWriter.putString(values, "opt_field1", getOptField1());
        ContentValuesWriter.putLong(values, "remote_programming_id", getRemoteProgrammingId());
        ContentValuesWriter.putLong(values, "action_duration", getActionDuration());
        ContentValuesWriter.putLong(values, "keybox_comm_duration", getKeyboxCommDuration());
        ContentValuesWriter.putString(values, "keyholder_info", getKeyholderInfo());
        ContentValuesWriter.putInt(values, "download_type", getDownloadType());
        ContentValuesWriter.putLong(values, "broker_reference_time", getBrokerReferenceTime());
        ContentValuesWriter.putLong(values, "connect_retries", getConnectRetries());
        ContentValuesWriter.putLong(values, "keybox_error_code", getKeyboxErrorCode());
        ContentValuesWriter.putLong(values, "tr_error_code", getTrErrorCode());
        ContentValuesWriter.putLong(values, "last_command_id", getLastCommandId());
        ContentValuesWriter.putLong(values, "rx_missed_packet_request_count", getRxMissedPacketRequestCount());
        ContentValuesWriter.putLong(values, "rx_total_packets", getRxTotalPackets());
        ContentValuesWriter.putLong(values, "tx_missed_packet_request_count", getTxMissedPacketRequestCount());
        ContentValuesWriter.putLong(values, "tx_retry_packets", getTxRetryPackets());
        ContentValuesWriter.putLong(values, "tx_total_packets", getTxTotalPackets());
        ContentValuesWriter.putLong(values, "broker_time_adjustment", getBrokerTimeAdjustment());
        ContentValuesWriter.putString(values, "log_tag", getLogTag());
        ContentValuesWriter.putLong(values, "kb_action", getKbAction());
        return values;
    }

    @Override
    public final void readFromCursor(Cursor c) {
        // Only the cursor's current row is read, so the caller positions the cursor first. Each
        // column that is absent from the cursor or NULL sets its field to null, overwriting any
        // earlier value; a cursor without the 12 added columns leaves those fields null.
        setId(CursorReader.readLong(c, "id"));
        setOperationCode(CursorReader.readInt(c, "operation_code"));
        setKeySerial(CursorReader.readLong(c, "key_serial"));
        setDeviceSerial(CursorReader.readLong(c, "device_serial"));
        setDeviceSystemCode(CursorReader.readLong(c, "device_system_code"));
        setActivityTimestamp(CursorReader.readLong(c, "activity_timestamp"));
        setKeyTimestamp(CursorReader.readLong(c, "key_timestamp"));
        setDeviceBatteryStatus(CursorReader.readBlob(c, "device_battery_status"));
        setLatitude(CursorReader.readDouble(c, "latitude"));
        setLongitude(CursorReader.readDouble(c, "longitude"));
        setLocationAccuracy(CursorReader.readDouble(c, "location_accuracy"));
        setLocationTimestamp(CursorReader.readLong(c, "location_timestamp"));
        setOperationReason(CursorReader.readString(c, "operation_reason"));
        setOptField0(CursorReader.readString(c, "opt_field0"));
        setOptField1(CursorReader.readString(c, "opt_field1"));
        setRemoteProgrammingId(CursorReader.readLong(c, "remote_programming_id"));
        setActionDuration(CursorReader.readLong(c, "action_duration"));
        setKeyboxCommDuration(CursorReader.readLong(c, "keybox_comm_duration"));
        setKeyholderInfo(CursorReader.readString(c, "keyholder_info"));
        setDownloadType(CursorReader.readInt(c, "download_type"));
        setBrokerReferenceTime(CursorReader.readLong(c, "broker_reference_time"));
        setConnectRetries(CursorReader.readLong(c, "connect_retries"));
        setKeyboxErrorCode(CursorReader.readLong(c, "keybox_error_code"));
        setTrErrorCode(CursorReader.readLong(c, "tr_error_code"));
        setLastCommandId(CursorReader.readLong(c, "last_command_id"));
        setRxMissedPacketRequestCount(CursorReader.readLong(c, "rx_missed_packet_request_count"));
        setRxTotalPackets(CursorReader.readLong(c, "rx_total_packets"));
        setTxMissedPacketRequestCount(CursorReader.readLong(c, "tx_missed_packet_request_count"));
        setTxRetryPackets(CursorReader.readLong(c, "tx_retry_packets"));
        setTxTotalPackets(CursorReader.readLong(c, "tx_total_packets"));
        setBrokerTimeAdjustment(CursorReader.readLong(c, "broker_time_adjustment"));
        setLogTag(CursorReader.readString(c, "log_tag"));
        setKbAction(CursorReader.readLong(c, "kb_action"));
    }

    //region Packet Summary
    public void fromPacket(SessionSummary summary) {
        // Each summary field goes to the setter on its line; for example, summary.rxBytes sets the
        // device serial and summary.lastTxTime sets the broker reference time. Fields not set
        // here, such as id, operation code and key serial, keep their previous values.
        setDeviceBatteryStatus(summary.buffer);
        setDeviceSerial(summary.rxBytes);
        setDeviceSystemCode(summary.lastUpdate);
        setActivityTimestamp(summary.serialNumber);
        setActionDuration(summary.getDuration());
        setKeyboxCommDuration(summary.getConnectDuration());
        setBrokerReferenceTime(summary.lastTxTime);
        // Each value is cast to long so that it boxes to Long for the setter.
        setConnectRetries((long) summary.connectRetries);
        setTxMissedPacketRequestCount((long) summary.txMissedRequests);
        setTxRetryPackets((long) summary.txRetryPackets);
        setTxTotalPackets((long) summary.txTotalPackets);
        setRxMissedPacketRequestCount((long) summary.rxMissedRequests);
        setRxTotalPackets((long) summary.rxTotalPackets);
        setBrokerTimeAdjustment((long) summary.rate);
        setKeyboxErrorCode((long) summary.exitCode);
        setLastCommandId((long) summary.attemptCount);
        setKbAction((long) summary.action);
        setLogTag(summary.detail);
        // The tracking error code defaults to 0 and is replaced only for a nonzero exit code, by
        // the code that SyncError.errorCodeFor gives for it. For example, exitCode 0 stores 0 as
        // both the keybox and the tracking error code.
        setTrErrorCode(0L);
        if (summary.exitCode != 0) setTrErrorCode((long) SyncError.errorCodeFor(summary.exitCode).getCode());
    }
    //endregion
}
