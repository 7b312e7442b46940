package com.sydavo.ble;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * This class represents a cookie.
 */
final class TrCookie implements DataRecord, Persistable {

    /** Table name. */
    public static final String TABLE_NAME = "tr_cookie";

    /** The number column. */
    public static final String NUMBER_COLUMN = "number";

    /** The type column. */
    public static final String TYPE_COLUMN = "type";

    /** The data column. */
    public static final String DATA_COLUMN = "data";

    /** The serial number column. */
    public static final String SERIAL_NUMBER_COLUMN = "serial_number";

    /** The system code column. */
    public static final String SYSTEM_CODE_COLUMN = "system_code";

    /** The access start column. */
    public static final String ACCESS_START_COLUMN = "access_start";

    /** The access end column. */
    public static final String ACCESS_END_COLUMN = "access_end";

    /** The device name column. */
    public static final String DEVICE_NAME_COLUMN = "device_name";

    /** The device description column. */
    public static final String DEVICE_DESC_COLUMN = "device_desc";

    /** The access category column. */
    public static final String ACCESS_CATEGORY_COLUMN = "access_category";

    /** The access category description column. */
    public static final String ACCESS_CATEGORY_DESC_COLUMN = "access_category_desc";

    /** The owner name column. */
    public static final String OWNER_NAME_COLUMN = "owner_name";

    /** The permission Id column. */
    public static final String PERMISSION_ID_COLUMN = "permission_id";

    /** The permission name column. */
    public static final String PERMISSION_NAME_COLUMN = "permission_name";

    /** The permission description column. */
    public static final String PERMISSION_DESC_COLUMN = "permission_desc";

    /** Number. */
    private Integer number;

    /** Type. */
    private Integer type;

    /** Data. */
    private byte[] data;

    /** Serial number. */
    private Long serialNumber;

    /** System code. */
    private Long systemCode;

    /** Access start. */
    private Long accessStart;

    /** Access end. */
    private Long accessEnd;

    /** Device name. */
    private String deviceName;

    /** Device description. */
    private String deviceDesc;

    /** Access category. */
    private String accessCategory;

    /** Access category description. */
    private String accessCategoryDesc;

    /** Owner name. */
    private String ownerName;

    /** Permission Id. */
    private Long permissionId;

    /** Permission name. */
    private String permissionName;

    /** Permission description. */
    private String permissionDesc;

    /**
     * getTables in TrFrameworkDatabase creates instances this way; every field starts null.
     */
    public TrCookie() {
    }

    /**
     * Converts a long to an upper-case hex string, left-padded with '0' to 4 chars.
     *
     * @param value
     *            - the long value to be converted.
     * @return - the padded string.
     */
    public static String toPaddedHex(final long value) {
        // Long.toHexString gives lowercase digits without leading zeros, hence the padding and
        // upper-casing: 0x1a becomes "1a", then "001A". A negative value gives 16 hex digits in
        // two's complement.
        return StringUtils.padLeft(Long.toHexString(value), '0', 4).toUpperCase();
    }

    /**
     * Reads number of the cookie.
     *
     * @param cookieBytes
     *            - source cookie as bytes.
     * @return - number of the cookie.
     */
    public static int readNumber(final byte[] cookieBytes) {
        return ByteUtil.readUnsigned(1, cookieBytes, 0);
    }

    /**
     * Reads type of the cookie.
     *
     * @param cookieBytes
     *            - source cookie as bytes.
     * @return - type of the cookie.
     */
    public static int readType(final byte[] cookieBytes) {
        // The type sits at offset 2, so the array needs at least three bytes.
        return ByteUtil.readUnsignedByte(cookieBytes, 2);
    }

    /**
     * Reads system code of the cookie.
     *
     * @param cookieBytes
     *            - source cookie as bytes.
     * @return - system code of the cookie.
     */
    public static long readSystemCode(final byte[] cookieBytes) {
        // Offset 4 holds the system code for types 5, 49 and 51 but the serial number for types 0,
        // 6, 48 and 52. Type 0 keeps its system code at offset 8 instead. Any other type yields 0,
        // the value getAuthenticationCookies treats as no system code.
        final int type = readType(cookieBytes);
        long systemCode = 0;
        switch (type) {
            case 5:
            case 49:
            case 51:
                systemCode = ByteUtil.readUnsignedLong(1, cookieBytes, 4);
                break;
            case 0:
                systemCode = ByteUtil.readUnsignedLong(1, cookieBytes, 8);
                break;
            default:
                break;
        }
        return systemCode;
    }

    /**
     * Reads serial number of the cookie.
     *
     * @param cookieBytes
     *            - source cookie as bytes.
     * @return - serial number of the cookie.
     */
    public static long readSerialNumber(final byte[] cookieBytes) {
        // The serial comes from offset 4 only for types 0, 6, 48 and 52; every other type yields
        // 0.
        final int type = readType(cookieBytes);
        long serialNumber = 0;
        switch (type) {
            case 0:
            case 6:
            case 48:
            case 52:
                serialNumber = ByteUtil.readUnsignedLong(1, cookieBytes, 4);
                break;
            default:
                break;
        }
        return serialNumber;
    }

    public final Integer getNumber() {
        return number;
    }

    /**
     * Columns are found by name, so this does not depend on the order in getColumns, but each
     * name must be present in the cursor.
     */
    @Override
    public final void readFromCursor(final Cursor cursor) {
        setNumber(cursor.getInt(cursor.getColumnIndex(NUMBER_COLUMN)));
        setType(cursor.getInt(cursor.getColumnIndex(TYPE_COLUMN)));
        setData(cursor.getBlob(cursor.getColumnIndex(DATA_COLUMN)));
        setSerialNumber(cursor.getLong(cursor.getColumnIndex(SERIAL_NUMBER_COLUMN)));
        setSystemCode(cursor.getLong(cursor.getColumnIndex(SYSTEM_CODE_COLUMN)));
        setAccessStart(cursor.getLong(cursor.getColumnIndex(ACCESS_START_COLUMN)));
        setAccessEnd(cursor.getLong(cursor.getColumnIndex(ACCESS_END_COLUMN)));
        setDeviceName(cursor.getString(cursor.getColumnIndex(DEVICE_NAME_COLUMN)));
        setDeviceDesc(cursor.getString(cursor.getColumnIndex(DEVICE_DESC_COLUMN)));
        setAccessCategory(cursor.getString(cursor.getColumnIndex(ACCESS_CATEGORY_COLUMN)));
        setAccessCategoryDesc(cursor.getString(cursor.getColumnIndex(ACCESS_CATEGORY_DESC_COLUMN)));
        setOwnerName(cursor.getString(cursor.getColumnIndex(OWNER_NAME_COLUMN)));
        setPermissionId(cursor.getLong(cursor.getColumnIndex(PERMISSION_ID_COLUMN)));
        setPermissionName(cursor.getString(cursor.getColumnIndex(PERMISSION_NAME_COLUMN)));
        setPermissionDesc(cursor.getString(cursor.getColumnIndex(PERMISSION_DESC_COLUMN)));
    }

    /**
     * Sets number of the cookie.
     *
     * @param number
     *            - number of the cookie.
     */
    public final void setNumber(final Integer number) {
        this.number = number;
    }

    /**
     * Sets serial number.
     *
     * @param serialNumber
     *            - serial number.
     */
    public final void setSerialNumber(final Long serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Sets device name.
     *
     * @param deviceName
     *            - device name.
     */
    public final void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Raw data is applied first because fillFromRawData sets number, type, serial, system code and
     * the access window; the descriptive fields follow. If the bytes come back null, those fields
     * keep their earlier values.
     */
    @Override
    public final void fillFromJson(final JSONObject jsonData) {
        fillFromRawData(JsonUtils.getBytes(jsonData, "Data"));
        setDeviceName(JsonUtils.getString(jsonData, "DeviceName"));
        setDeviceDesc(JsonUtils.getString(jsonData, "DeviceNameDescription"));
        setAccessCategory(JsonUtils.getString(jsonData, "AccessCategoryName"));
        setAccessCategoryDesc(JsonUtils.getString(jsonData, "AccessCategoryDescription"));
        setOwnerName(JsonUtils.getString(jsonData, "DeviceOwnerName"));
        setPermissionId(JsonUtils.getLong(jsonData, "PermissionId"));
        setPermissionName(JsonUtils.getString(jsonData, "PermissionName"));
        setPermissionDesc(JsonUtils.getString(jsonData, "PermissionDescription"));
    }

    /**
     * Sets data.
     *
     * @param data
     *            - data.
     */
    public final void setData(final byte[] data) {
        this.data = data;
    }

    public final Integer getType() {
        return type;
    }

    /**
     * Sets type.
     *
     * @param type
     *            - type of cookie.
     */
    public final void setType(final Integer type) {
        this.type = type;
    }

    /**
     * Sets system code.
     *
     * @param systemCode
     *            - system code.
     */
    public final void setSystemCode(final Long systemCode) {
        this.systemCode = systemCode;
    }

    /**
     * Sets device description.
     *
     * @param deviceDesc
     *            - device description.
     */
    public final void setDeviceDesc(final String deviceDesc) {
        this.deviceDesc = deviceDesc;
    }

    /**
     * Fills the object with cookie as bytes.
     *
     * @param rawCookie
     *            - raw cookie.
     */
    public final void fillFromRawData(final byte[] rawCookie) {
        // Null input leaves every field untouched.
        if (rawCookie != null) {
            Logger.logInfo(this.getClass(), "fillFromRawData", "rawCookie: " + StringUtils.toHexString(rawCookie));

            final int number = readNumber(rawCookie);
            final int type = readType(rawCookie);
            final long serial = readSerialNumber(rawCookie);
            final long sysCode = readSystemCode(rawCookie);

            setNumber(number);
            setType(type);
            setSerialNumber(serial);
            setSystemCode(sysCode);
            // The caller's array is stored as is, not copied, so later writes to it show up in
            // data.
            setData(rawCookie);
            // Both ends are cleared before the type switch. A type without a window, or a type 52
            // cookie without a start time, therefore keeps null rather than a value from an
            // earlier load.
            setAccessStart(null);
            setAccessEnd(null);

            // Create reference to Jan 1, 2000 start of day
            long timestamp = DateUtils.toMillisUtc(2000, 1, 1, 0, 0, 0);

            // Set by the cases below; times are counted in 15 minute steps
            long timezoneOffset = 0;
            int startIntervalsInDay = 0;
            int durationInMinutes = 0;

            switch (type) {
                case 52: {
                    PacketParser p = new PacketParser();
                    p.parse(rawCookie);

                    // 900000 ms is one 15-minute interval, so 4 intervals give 3,600,000 ms, one
                    // hour. The offset is subtracted from both start and end.
                    timezoneOffset = (p.timezoneIntervals * 900000L);

                    // Without a start time, the start stays null from the reset above while the
                    // end is still computed.
                    if (p.hasMinuteOffset) {
                        // For example, 96 start intervals are 86,400,000 ms, one day after the
                        // reference, before the offset is subtracted.
                        long accessStart = ((p.minuteOffset * 900000L) + timestamp) - timezoneOffset;
                        setAccessStart(accessStart);
                    }

                    // This holds p.startMinute, a count of 15-minute intervals, not minutes,
                    // since it is multiplied by 900000 below.
                    durationInMinutes = p.startMinute;
                    break;
                }
                case 1: {
                    // Type 1 carries the offset at byte 25, the start at byte 26 and the end
                    // interval count at byte 29, and always gets a start time.
                    timezoneOffset = (ByteUtil.readByte(rawCookie, 25) * 900000L);

                    startIntervalsInDay = ByteUtil.readValue(1, rawCookie, 26);
                    durationInMinutes = ByteUtil.readValue(1, rawCookie, 29);

                    long accessStart = (startIntervalsInDay * 900000L) + timestamp - timezoneOffset;
                    setAccessStart(accessStart);
                    break;
                }
                // Returning here skips the end calculation below, so accessEnd stays null.
                default:
                    // Other cookie types carry no access window
                    return;
            }

            // The end is counted from the 2000 reference, not from the access start, so the
            // interval count is an absolute position. With 8 intervals and no offset, the end is
            // the reference plus 7,200,000 ms, two hours. The L suffix keeps the product long; int
            // arithmetic would overflow above 2386 intervals.
            final long accessEnd = timestamp + (durationInMinutes * 900000L) - timezoneOffset;
            setAccessEnd(accessEnd);

        }
    }

    /**
     * Sets access start time.
     *
     * @param accessStart
     *            - access start.
     */
    public final void setAccessStart(final Long accessStart) {
        this.accessStart = accessStart;
    }

    /**
     * Sets access category.
     *
     * @param accessCategory
     *            - access category.
     */
    public final void setAccessCategory(final String accessCategory) {
        this.accessCategory = accessCategory;
    }

    /**
     * Gets data.
     *
     * @return - data.
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * Gets serial number.
     *
     * @return - serial number.
     */
    public final Long getSerialNumber() {
        return serialNumber;
    }

    /**
     * Sets access end time.
     *
     * @param accessEnd
     *            - access end.
     */
    public final void setAccessEnd(final Long accessEnd) {
        this.accessEnd = accessEnd;
    }

    /**
     * Sets access category description.
     *
     * @param accessCategoryDesc
     *            - access category description.
     */
    public final void setAccessCategoryDesc(final String accessCategoryDesc) {
        this.accessCategoryDesc = accessCategoryDesc;
    }

    /**
     * Gets system code.
     *
     * @return - system code.
     */
    public final Long getSystemCode() {
        return systemCode;
    }

    /**
     * Sets permission Id.
     *
     * @param permissionId
     *            - permission Id.
     */
    public final void setPermissionId(final Long permissionId) {
        this.permissionId = permissionId;
    }

    /**
     * Sets owner name.
     *
     * @param ownerName
     *            - owner Name.
     */
    public final void setOwnerName(final String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Gets access start.
     *
     * @return - access start.
     */
    public final Long getAccessStart() {
        return accessStart;
    }

    /**
     * Sets permission name.
     *
     * @param permissionName
     *            - permission Name.
     */
    public final void setPermissionName(final String permissionName) {
        this.permissionName = permissionName;
    }

    /**
     * Gets access end.
     *
     * @return - access end.
     */
    public final Long getAccessEnd() {
        return accessEnd;
    }

    /**
     * Sets permission description.
     *
     * @param permissionDesc
     *            - permission Desc.
     */
    public final void setPermissionDesc(final String permissionDesc) {
        this.permissionDesc = permissionDesc;
    }

    /**
     * Gets devicename.
     *
     * @return - device name.
     */
    public final String getDeviceName() {
        return deviceName;
    }

    @Override
    public final String getTableName() {
        return TABLE_NAME;
    }

    /**
     * This array and getColumnTypes are matched by position, so adding or moving a column means
     * changing both.
     */
    @Override
    public final String[] getColumns() {
        return new String[] {
                NUMBER_COLUMN,
                TYPE_COLUMN,
                DATA_COLUMN,
                SERIAL_NUMBER_COLUMN,
                SYSTEM_CODE_COLUMN,
                ACCESS_START_COLUMN,
                ACCESS_END_COLUMN,
                DEVICE_NAME_COLUMN,
                DEVICE_DESC_COLUMN,
                ACCESS_CATEGORY_COLUMN,
                ACCESS_CATEGORY_DESC_COLUMN,
                OWNER_NAME_COLUMN,
                PERMISSION_ID_COLUMN,
                PERMISSION_NAME_COLUMN,
                PERMISSION_DESC_COLUMN };
    }

    /**
     * SQLite gives any INTEGER(n) declaration integer affinity and stores up to 64-bit values, so
     * INTEGER(4) does not narrow the Long serial and system code columns.
     */
    @Override
    public final String[] getColumnTypes() {
        return new String[] {
                "INTEGER(4)",
                "INTEGER(4)",
                "BLOB",
                "INTEGER(4)",
                "INTEGER(4)",
                "INTEGER(8)",
                "INTEGER(8)",
                "TEXT",
                "TEXT",
                "TEXT",
                "TEXT",
                "TEXT",
                "INTEGER(4)",
                "TEXT",
                "TEXT" };
    }

    /**
     * The cookie number is the key, so two cookies with the same number cannot coexist;
     * getWhereClause and getWhereArgs match on the same column.
     */
    @Override
    public final String getPrimaryKey() {
        return NUMBER_COLUMN;
    }

    @Override
    public final ContentValues toContentValues() {
        final ContentValues contentValues = new ContentValues();
        ContentValuesWriter.putValue(contentValues, NUMBER_COLUMN, getNumber());
        ContentValuesWriter.putValue(contentValues, TYPE_COLUMN, getType());
        ContentValuesWriter.putValue(contentValues, DATA_COLUMN, getData());
        ContentValuesWriter.putValue(contentValues, SERIAL_NUMBER_COLUMN, getSerialNumber());
        ContentValuesWriter.putValue(contentValues, SYSTEM_CODE_COLUMN, getSystemCode());
        ContentValuesWriter.putValue(contentValues, ACCESS_START_COLUMN, getAccessStart());
        ContentValuesWriter.putValue(contentValues, ACCESS_END_COLUMN, getAccessEnd());
        ContentValuesWriter.putValue(contentValues, DEVICE_NAME_COLUMN, getDeviceName());
        ContentValuesWriter.putValue(contentValues, DEVICE_DESC_COLUMN, getDeviceDesc());
        ContentValuesWriter.putValue(contentValues, ACCESS_CATEGORY_COLUMN, getAccessCategory());
        ContentValuesWriter.putValue(contentValues, ACCESS_CATEGORY_DESC_COLUMN, getAccessCategoryDesc());
        ContentValuesWriter.putValue(contentValues, OWNER_NAME_COLUMN, getOwnerName());
        ContentValuesWriter.putValue(contentValues, PERMISSION_ID_COLUMN, getPermissionId());
        ContentValuesWriter.putValue(contentValues, PERMISSION_NAME_COLUMN, getPermissionName());
        ContentValuesWriter.putValue(contentValues, PERMISSION_DESC_COLUMN, getPermissionDesc());
        return contentValues;
    }

    @Override
    public final String getWhereClause() {
        return String.format("%s = ?", NUMBER_COLUMN);
    }

    /**
     * String.valueOf on a null number gives the text "null", not SQL NULL.
     */
    @Override
    public final String[] getWhereArgs() {
        return new String[] { String.valueOf(getNumber()) };
    }

    /**
     * Gets device description.
     *
     * @return - device description.
     */
    public final String getDeviceDesc() {
        return deviceDesc;
    }

    /**
     * Gets access category.
     *
     * @return - access category.
     */
    public final String getAccessCategory() {
        return accessCategory;
    }

    /**
     * Gets access category description.
     *
     * @return - access category description.
     */
    public final String getAccessCategoryDesc() {
        return accessCategoryDesc;
    }

    /**
     * Gets owner name.
     *
     * @return - owner name.
     */
    public final String getOwnerName() {
        return ownerName;
    }

    @Override
    public final JSONObject toJson() {
        return null;
    }

    /**
     * Integer.toHexString and toPaddedHex unbox type and systemCode, which throws
     * NullPointerException while either is unset; the catch then falls back to Object.toString. A
     * null number or serial prints as "null".
     */
    @Override
    public String toString() {
        String out = null;
        try {
            out = String.format("num=%d, type=%s, serial=%d, sys=%s, data=%s",
                    number,
                    Integer.toHexString(type),
                    serialNumber,
                    toPaddedHex(systemCode),
                    StringUtils.toHexString(data));
        } catch (Exception ce) {
            out = super.toString();
        }

        return out;
    }

    /**
     * Gets permission Id.
     *
     * @return - permission Id.
     */
    public final Long getPermissionId() {
        return permissionId;
    }

    /**
     * Gets permission name.
     *
     * @return - permission name.
     */
    public final String getPermissionName() {
        return permissionName;
    }

    /**
     * Gets permission description.
     *
     * @return - permission description.
     */
    public final String getPermissionDesc() {
        return permissionDesc;
    }

    /**
     * Detail string for debuggin/logging.
     *
     * @return String with content details
     */
    public String toDetailString() {
        String out = null;
        try {
            // Uses the same fallback as toString when type or systemCode is unset.
            out = String.format("num=%d, type=%s, serial=%d, sys=%s, accessStart=%s, accessEnd=%s, deviceName=%s, deviceDesc=%s, accessCategory=%s, accessCategoryDesc=%s, ownerName=%s, permissionId=%d, permissionName=%s, permissionDesc=%s",
                    number,
                    Integer.toHexString(type),
                    serialNumber,
                    toPaddedHex(systemCode),
                    DateUtils.formatCalendar(DateUtils.toLocalCalendar(accessStart)),
                    DateUtils.formatCalendar(DateUtils.toLocalCalendar(accessEnd)),
                    deviceName,
                    deviceDesc,
                    accessCategory,
                    accessCategoryDesc,
                    ownerName,
                    permissionId,
                    permissionName,
                    permissionDesc);
        } catch (Exception ce) {
            out = super.toString();
        }

        return out;
    }
}
