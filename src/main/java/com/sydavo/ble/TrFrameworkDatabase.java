/*
 * Wraps the framework's SQLCipher database, which is opened through TrDatabase by the getDatabase
 * overloads and reached afterwards through getInstance. Settings are ConfigEntry rows keyed by an
 * id string: every put* method writes one through replace, and every get* method reads one back
 * through findSetting. Cookie rows are looked up by type, serial number or system code. Tracking
 * records and debug log records are read oldest first and deleted in batches of up to 100 ids.
 * Schema creation and upgrades build a list of SQL statements and run it in one transaction. Two
 * lazily filled caches, for the debug logging flag and the serial number, must be kept in step by
 * their setters.
 */
package com.sydavo.ble;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Represents the TR framework local database.
 */
final class TrFrameworkDatabase extends TrDatabase {
    /**
     * Cached debug logging value
     */
    private Boolean cachedDebugLogging;

    /**
     * Cached serial number value
     */
    private Long cachedSerialNumber;

    /**
     * Empty constructor; the only per-object state is the two caches, which start as null and are
     * loaded on first use.
     */
    public TrFrameworkDatabase() {
    }

    /**
     * Returns the current instance of the TR framework database
     * @return The framework database object
     */
    public static TrFrameworkDatabase getInstance() {
        // Casts the instance shared by TrDatabase. A null instance gives null, and an instance
        // opened for another subclass makes the cast throw ClassCastException, so a getDatabase
        // overload for this class must have been called first.
        return (TrFrameworkDatabase) instance;
    }

    /**
     * Get framework database
     *
     * @param context
     *            The context
     * @return a Sync Error
     */
    public static SyncError getDatabase(final Context context) {
        // Passes this class to TrDatabase.openDatabase and returns the SyncError it produces, so
        // the caller learns the outcome from the return value.
        return TrDatabase.openDatabase(context, TrFrameworkDatabase.class);
    }

    /**
     * Get database
     *
     * @param context
     *            The context
     * @param secret
     *            Encryption seed
     * @return a Sync Error
     */
    public static SyncError getDatabase(final Context context, final String secret) {
        // Same as the single-argument overload, but also hands the secret to TrDatabase as the
        // encryption seed.
        return TrDatabase.openDatabase(context, TrFrameworkDatabase.class, secret);
    }

    /**
     * Runs the statements in list order inside one transaction. If any statement throws, the rest
     * are skipped, setTransactionSuccessful is never reached, and the exception is logged and not
     * rethrown, so callers cannot tell that it failed.
     */
    private void executeStatements(final SQLiteDatabase database, final ArrayList<String> statements) {
        try {
            database.beginTransaction();

            for (String statement : statements) {
                logStatement(statement);
                database.execSQL(statement);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(this.getClass(), "execSqlLines", e);
        } finally {
            // Closes the database in every case, so onCreate and onUpgrade must not use db after
            // this returns.
            closeDatabase(database);
        }
    }

    /**
     * Issues only the timestamp index on tr_debug_log; no CREATE TABLE statement is added here.
     */
    private void addCreateStatements(final ArrayList<String> statements) {
        // Only the debug log index is created here
        addDebugLogIndexStatement(statements);
    }

    /**
     * Upgrade to version 2: adds the TrackingRecord columns, creates the DebugLogEntry table, then
     * drops the two older log tables.
     */
    private void addVersion2Statements(final ArrayList<String> statements) {
        statements.addAll(TrackingRecord.getAddColumnStatements());
        statements.add(SqlBuilder.createTableSql(new DebugLogEntry()));
        statements.add(SqlBuilder.dropTableSql("tr_keybox_log"));
        statements.add(SqlBuilder.dropTableSql("tr_server_log"));
    }

    private void addDebugLogIndexStatement(final ArrayList<String> statements) {
        statements.add(SqlBuilder.createIndexSql("tr_debug_log", "idx_tr_debug_log_timestamp", "timestamp"));
    }

    private void addUploadStateStatement(final ArrayList<String> statements) {
        // The upload_state column added here is what getPendingDebugLogs filters on, with 1
        // meaning waiting for upload.
        statements.add(SqlBuilder.addColumnSql("tr_debug_log", "upload_state", "INTEGER(4)"));
    }

    /**
     * Downgrade below version 2: runs the TrackingRecord migration statements, then drops
     * tr_debug_log.
     */
    private void addVersion2DowngradeStatements(final ArrayList<String> statements) {
        statements.addAll(TrackingRecord.getMigrationStatements());
        statements.add(SqlBuilder.dropTableSql("tr_debug_log"));
    }

    private void addDropDebugLogIndexStatement(final ArrayList<String> statements) {
        statements.add(SqlBuilder.dropIndexSql("idx_tr_debug_log_timestamp"));
    }

    private void addDropServerLogStatements(final ArrayList<String> statements) {
        // Appends the drop statement for the DebugLogEntry table through SqlBuilder.addDropTable.
        SqlBuilder.addDropTable(statements, new DebugLogEntry());
    }

    public final TrCookie findCookieByTypeAndSerial(final int type, final long serial) {
        // The type is formatted straight into the SQL as a number, and the serial is bound as an
        // argument. The number column is the final argument, the same value the cookie queryList
        // calls pass for ordering.
        final TrCookie trCookie = queryOne(TrCookie.class, String.format(Locale.getDefault(), "%s = %d AND %s = ?", TrCookie.TYPE_COLUMN, type, TrCookie.SERIAL_NUMBER_COLUMN), new String[] { String.valueOf(serial) }, TrCookie.NUMBER_COLUMN);
        return trCookie;
    }

    public final ConfigEntry findSetting(final String id) {
        // Every typed setting getter goes through this lookup on the id column; null means no row
        // exists for the id.
        final ConfigEntry configEntry = queryOne(ConfigEntry.class, String.format(Locale.getDefault(), "%s = ?", "id"), new String[] { id }, null);
        return configEntry;
    }

    public final ArrayList<TrackingRecord> getKeyboxLogs(final int limit) {
        // Returns at most limit tracking records, oldest key_timestamp first, ready for
        // deleteKeyboxLogs after upload.
        final ArrayList<TrackingRecord> records = queryList(TrackingRecord.class, null, null, String.format(Locale.getDefault(), "%s ASC", "key_timestamp"), String.valueOf(limit));
        return records;
    }

    /**
     * Collects the cookies that match either key. Example: systemCode 0x1234 and serial 0 give
     * "system_code = ? AND type IN (?,?)" with args ["4660","49","51"]. When both keys are nonzero
     * the two halves are joined with OR. SQL's AND binds tighter than OR, so each half stays
     * grouped without parentheses.
     */
    public synchronized ArrayList<TrCookie> getAuthenticationCookies(final long systemCode, final long serialNumber) {
        ArrayList<TrCookie> authenticationCookies = null;

        Logger.logInfo(this.getClass(),
                "getAuthenticationCookies",
                "SystemCode: " + Long.toHexString(systemCode) + ", Serial: " + serialNumber);

        final ArrayList<String> parameters = new ArrayList<String>();
        final StringBuilder whereBuilder = new StringBuilder();

        if (systemCode != 0L) {
            // System code cookies of type 49 or 51
            whereBuilder.append(String.format(
                    Locale.getDefault(),
                    "%s = ? AND %s IN (?,?)",
                    TrCookie.SYSTEM_CODE_COLUMN,
                    TrCookie.TYPE_COLUMN));
            parameters.add(String.valueOf(systemCode));
            parameters.add(String.valueOf(49));
            parameters.add(String.valueOf(51));
        }

        // The serial half matches cookie types 48 and 52, and its placeholders come after the
        // system code ones, so the parameters list must keep the same order as the text.
        if (serialNumber != 0L) {
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" OR ");
            }
            // Serial number cookies of type 48 or 52
            whereBuilder.append(String.format(
                    Locale.getDefault(),
                    "%s = ? AND %s IN (?,?)",
                    TrCookie.SERIAL_NUMBER_COLUMN,
                    TrCookie.TYPE_COLUMN));
            parameters.add(String.valueOf(serialNumber));
            parameters.add(String.valueOf(48));
            parameters.add(String.valueOf(52));
        }

        // The placeholders and arguments line up one to one: three per key used, so there are 0, 3
        // or 6 of them.
        final String[] whereArgs = parameters.toArray(new String[parameters.size()]);
        Logger.logInfo(this.getClass(),
                "getAuthenticationCookies",
                "WHERE: " + whereBuilder.toString() + ", Args: " + StringUtils.joinWith(whereArgs, ", "));

        // Ordered by number column
        authenticationCookies = queryList(TrCookie.class,
                whereBuilder.toString(),
                whereArgs,
                TrCookie.NUMBER_COLUMN, null);
        // A null list from queryList is logged as having no cookies and is returned unchanged, so
        // callers must handle null.
        if (authenticationCookies != null) {
            Logger.logInfo(this.getClass(),
                    "getAuthenticationCookies",
                    "There are" + authenticationCookies.size() + " authentication cookies.");
            for (TrCookie trCookie : authenticationCookies) {
                Logger.logInfo(this.getClass(), "getAuthenticationCookies", trCookie.toString());
            }
        } else {
            Logger.logInfo(this.getClass(), "getAuthenticationCookies", "No authentication cookies!");
        }
        return authenticationCookies;
    }

    /**
     * Clears the cache before writing so that the next getCachedSerialNumber call reloads the new
     * value from the settings.
     */
    public final void setSerialNumber(final long serialNumber) {
        cachedSerialNumber = null;
        putLong("serial_number", serialNumber);
    }

    /**
     * Each put* wraps the value in a ConfigEntry under the id and hands it to replace; the
     * matching getter reads it back through findSetting.
     */
    public final void putInt(final String id, final int value) {
        replace(ConfigEntry.class, new ConfigEntry(id, value));
    }

    public final void putLong(final String id, final long value) {
        replace(ConfigEntry.class, new ConfigEntry(id, value));
    }

    public final void putString(final String id, final String value) {
        replace(ConfigEntry.class, new ConfigEntry(id, value));
    }

    /**
     * Logs at Debug severity through logEntryWithLevel.
     */
    public void logEntry(final String source, final String mAction, final long actionDuration, final long deviceSerial, final String mLogMessage, final String mOtherContext) {
        logEntryWithLevel(source, mAction, DebugLogEntry.Severity.Debug, actionDuration, deviceSerial, mLogMessage, mOtherContext);
    }

    public void logEntryWithLevel(final String source, final String mAction, final DebugLogEntry.Severity level, final long actionDuration, final long deviceSerial, final String mLogMessage, final String mOtherContext) {
        // Nothing is written unless the cached debug flag is true. The cache is refreshed only by
        // setDebugLoggingEnabled, so changing the stored flag any other way is not seen here.
        if (isDebugLoggingCached()) {
            final UploadRecord uploadRecord = new UploadRecord();

            uploadRecord.setTimestamp(System.currentTimeMillis());
            uploadRecord.setSeverity(level);
            uploadRecord.setApp("TRFramework_Android");
            uploadRecord.setCategory(source);
            uploadRecord.setAction(mAction);
            uploadRecord.setLogMessage(mLogMessage);
            uploadRecord.setOtherContext(mOtherContext);
            // The machine name is derived from the database secret, so it stays the same for the
            // same secret.
            uploadRecord.setMachineName(DeviceUtils.deriveDeviceId(getSecret()));
            uploadRecord.setActionDuration(actionDuration);
            uploadRecord.setKeySerial(getCachedSerialNumber());
            uploadRecord.setDeviceSerial(deviceSerial);
            // Mark for upload
            uploadRecord.resetUploadState();

            insert(UploadRecord.class, uploadRecord);
        }
    }

    public final void putBoolean(final String id, final boolean value) {
        replace(ConfigEntry.class, new ConfigEntry(id, value));
    }

    public final void putBytes(final String id, final byte[] value) {
        replace(ConfigEntry.class, new ConfigEntry(id, value));
    }

    /**
     * Empties the caller's list while deleting. Example: 250 records become batches of 100, 100
     * and 50, each passed to deleteKeyboxByIds.
     */
    public final void deleteKeyboxLogs(final ArrayList<TrackingRecord> logList) {
        // Deletes in batches of at most 100 ids
        while (logList.size() > 0) {
            final ArrayList<TrackingRecord> records = new ArrayList<TrackingRecord>();
            int fetched = 0;
            while (fetched < 100 && logList.size() > 0) {
                records.add(logList.remove(0));
                ++fetched;
            }
            if (records.size() > 0) {
                deleteKeyboxByIds(records);
            }
        }
    }

    /**
     * No per-connection setup is done before create or upgrade.
     */
    @Override
    public void onConfigure(final SQLiteDatabase db) {
    }

    /**
     * Collects every step between the two versions and runs them in one transaction. Example:
     * going from 1 to 4 adds the version 2, 3 and 4 statements in that order. Going from 4 to 1
     * adds the drop of the DebugLogEntry table, the index drop and then the version 2 downgrade.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        final ArrayList<String> statements = new ArrayList<String>();

        if (oldVersion < 2 && newVersion >= 2) {
            addVersion2Statements(statements);
        }

        if (oldVersion < 3 && newVersion >= 3) {
            addDebugLogIndexStatement(statements);
        }

        if (oldVersion < 4 && newVersion >= 4) {
            addUploadStateStatement(statements);
        }

        // Downgrade steps, in reverse order

        if (newVersion < 4 && oldVersion >= 4) {
            addDropServerLogStatements(statements);
        }

        if (newVersion < 3 && oldVersion >= 3) {
            addDropDebugLogIndexStatement(statements);
        }

        if (newVersion < 2 && oldVersion >= 2) {
            addVersion2DowngradeStatements(statements);
        }

        // Runs even when the list is empty (equal versions), which still opens and commits an
        // empty transaction and closes db.
        executeStatements(db, statements);
    }

    public final void setTrustKeyTime(final boolean trustKeyTime) {
        putBoolean("trust_key_time", trustKeyTime);
    }

    public final void setAuthorizationId(final byte[] authorizationId) {
        putBytes("authorization_id", authorizationId);
    }

    /**
     * Returns defaultValue only when no row exists for the id; a stored value is returned even if
     * it equals the default.
     */
    public final int getInt(final String id, final int defaultValue) {
        final ConfigEntry configEntry = findSetting(id);
        int result = defaultValue;
        if (configEntry != null) {
            result = configEntry.getInt();
        }
        return result;
    }

    /**
     * Returns 0 when the id is missing, so a stored 0 cannot be told apart from an absent one.
     */
    public final long getLong(final String id) {
        final ConfigEntry configEntry = findSetting(id);
        return configEntry != null ? configEntry.getLong() : 0L;
    }

    public final long getLong(final String id, final long defaultValue) {
        final ConfigEntry configEntry = findSetting(id);
        return configEntry != null ? configEntry.getLong() : defaultValue;
    }

    /**
     * Returns up to limit rows whose upload_state is 1, oldest timestamp first.
     */
    public final ArrayList<UploadRecord> getPendingDebugLogs(final int limit) {
        final ArrayList<UploadRecord> records = queryList(UploadRecord.class, "upload_state = ?", new String[] { String.valueOf(1) }, String.format(Locale.getDefault(), "%s ASC", "timestamp"),
                String.valueOf(limit));
        return records;
    }

    public final ArrayList<TrCookie> getCookiesBySerial(final long serialNumber) {
        // Only type 52 cookies match, unlike getAuthenticationCookies, which also includes type 48
        // for a serial.
        final ArrayList<TrCookie> trCookies = queryList(TrCookie.class, String.format(Locale.getDefault(), "%s = %d AND %s = ?", TrCookie.TYPE_COLUMN, 52, TrCookie.SERIAL_NUMBER_COLUMN), new String[] { String.valueOf(serialNumber) }, TrCookie.NUMBER_COLUMN, null);
        return trCookies;
    }

    /**
     * Builds one placeholder per record. Example: three records give "id IN (?,?,?)" with their
     * ids as arguments. Every record must have a non-null id, since getId().toString() is called
     * on each one.
     */
    public final void deleteKeyboxByIds(final ArrayList<TrackingRecord> logList) {
        // Clear records by id
        final StringBuilder whereStringBuilder = new StringBuilder();
        whereStringBuilder.append("id").append(" IN (");
        final String[] whereValues = new String[logList.size()];
        for (int ii = 0; ii < whereValues.length; ++ii) {
            whereStringBuilder.append("?");
            whereValues[ii] = logList.get(ii).getId().toString();
            if (ii < (whereValues.length - 1)) {
                whereStringBuilder.append(",");
            }
        }
        whereStringBuilder.append(")");

        // Removes the rows from tr_tracking; deleteKeyboxLogs calls this only with 1 to 100
        // records.
        delete("tr_tracking", whereStringBuilder.toString(), whereValues);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        final ArrayList<String> statements = new ArrayList<String>();
        addCreateStatements(statements);
        executeStatements(db, statements);
    }

    /**
     * Stores the flag and updates the cache at once, so logEntryWithLevel follows the change
     * without a database read.
     */
    public final void setDebugLoggingEnabled(final boolean debugLoggingEnabled) {
        putBoolean("debug_logging_enabled", debugLoggingEnabled);
        cachedDebugLogging = debugLoggingEnabled;
    }

    public final void setEncryptionKey(final byte[] encryptionKey) {
        putBytes("encryption_key", encryptionKey);
    }

    /**
     * True only when the dns string, the authorization id and the encryption key are all present
     * and non-empty.
     */
    public final boolean isAuthenticated() {
        boolean isAuthenticated = false;

        final String dns = getDns();
        if (dns != null && dns.length() > 0) {
            final byte[] authorizationId = getAuthorizationId();
            if (authorizationId != null && authorizationId.length > 0) {
                final byte[] encryptionKey = getEncryptionKey();
                if (encryptionKey != null && encryptionKey.length > 0) {
                    isAuthenticated = true;
                }
            }
        }
        return isAuthenticated;
    }

    public final String getString(final String id) {
        final ConfigEntry configEntry = findSetting(id);
        return configEntry != null ? configEntry.getText() : null;
    }

    public final void setNumBackReads(final int numBackReads) {
        putInt("num_back_reads", numBackReads);
    }

    /**
     * Same batching as deleteKeyboxLogs: it empties the caller's list, 100 ids at a time, through
     * deleteDebugLogBatch.
     */
    public final void deleteDebugLogs(final ArrayList<UploadRecord> logList) {
        // Deletes in batches of at most 100 ids
        while (logList.size() > 0) {
            final ArrayList<UploadRecord> records = new ArrayList<UploadRecord>();
            int fetched = 0;
            while (fetched < 100 && logList.size() > 0) {
                records.add(logList.remove(0));
                ++fetched;
            }
            if (records.size() > 0) {
                deleteDebugLogBatch(records);
            }
        }
    }

    /**
     * Encrypts with a key derived from the secret and a fresh random IV as long as that key. The
     * ciphertext and the IV are stored under separate ids, and getKpinToken needs both. If the
     * key, IV or token is null, nothing is written and any earlier values stay.
     */
    public final void setKpinToken(final byte[] kpinToken) {
        // Create key
        final byte[] key = CryptoUtils.deriveKey(getSecret());
        // Create IV
        final byte[] iv = key != null ? CryptoUtils.randomBytes(key.length) : null;
        if (key != null && iv != null && kpinToken != null) {
            putBytes("kpin_token", CryptoUtils.encrypt(key, iv, kpinToken));
            putBytes("kpin_token_iv", iv);
        }
    }

    /**
     * Checks authentication first, so a stored token counts only while the device is
     * authenticated; decryption happens only when that check passes.
     */
    public final boolean hasKpinToken() {
        if (!isAuthenticated()) {
            return false;
        }
        final byte[] kpinToken = getKpinToken();
        return kpinToken != null && kpinToken.length > 0 ? true : false;
    }

    /**
     * Counts the cookies of type 49 or 51 that carry this system code; the initial true is always
     * overwritten by the count result.
     */
    public synchronized boolean hasSystemAuthCookie(final long systemCode) {
        boolean hasSystemAuthCookie = true;

        Logger.logInfo(this.getClass(), "hasSystemAuthCookie", "SystemCode: " + Long.toHexString(systemCode));

        final ArrayList<String> parameters = new ArrayList<String>();
        final StringBuilder whereBuilder = new StringBuilder();

        if (systemCode != 0L) {
            // System code cookies of type 49 or 51
            whereBuilder.append(String.format(
                    Locale.getDefault(),
                    "%s = ? AND %s IN (?,?)",
                    TrCookie.SYSTEM_CODE_COLUMN,
                    TrCookie.TYPE_COLUMN));
            parameters.add(String.valueOf(systemCode));
            parameters.add(String.valueOf(49));
            parameters.add(String.valueOf(51));
        }

        final String[] whereArgs = parameters.toArray(new String[parameters.size()]);
        Logger.logInfo(this.getClass(),
                "hasSystemAuthCookie",
                "WHERE: " + whereBuilder.toString() + ", Args: " + StringUtils.joinWith(whereArgs, ", "));

        final long recordCount = count(TrCookie.TABLE_NAME, whereBuilder.toString(), whereArgs);
        // Any count of 1 or more gives true.
        hasSystemAuthCookie = recordCount <= 0 ? false : true;

        return hasSystemAuthCookie;
    }

    /**
     * Marks every debug log row as pending, so all of them are uploaded again.
     */
    public final void resetUploadState() {
        execute(String.format(Locale.getDefault(), "UPDATE %s SET %s = %d;", "tr_debug_log", "upload_state", 1));
    }

    /**
     * Same id-list delete as deleteKeyboxByIds, but against tr_debug_log.
     */
    public final void deleteDebugLogBatch(final ArrayList<UploadRecord> logList) {
        // Clear records by id
        final StringBuilder whereStringBuilder = new StringBuilder();
        whereStringBuilder.append("id").append(" IN (");
        final String[] whereValues = new String[logList.size()];
        for (int ii = 0; ii < whereValues.length; ++ii) {
            whereStringBuilder.append("?");
            whereValues[ii] = logList.get(ii).getId().toString();
            if (ii < (whereValues.length - 1)) {
                whereStringBuilder.append(",");
            }
        }
        whereStringBuilder.append(")");

        delete("tr_debug_log", whereStringBuilder.toString(), whereValues);
    }

    public final boolean getBoolean(final String id) {
        final ConfigEntry configEntry = findSetting(id);
        return configEntry != null ? configEntry.getBoolean() : false;
    }

    /**
     * Returns the data blob from a cookie row of the given type, with the type formatted straight
     * into the SQL and no bound arguments.
     */
    public final byte[] getCookieData(final int type) {
        final byte[] cookieData = queryBlob(String.format(
                Locale.getDefault(),
                "SELECT %s FROM %s WHERE %s = %d;",
                TrCookie.DATA_COLUMN,
                TrCookie.TABLE_NAME,
                TrCookie.TYPE_COLUMN,
                type), null);
        return cookieData;
    }

    public final TrCookie findCookieByType(final int type) {
        // Binds the type as an argument and passes the number column as the final argument, as
        // findCookieByTypeAndSerial does.
        final TrCookie trCookie = queryOne(TrCookie.class, String.format(Locale.getDefault(), "%s = ?", TrCookie.TYPE_COLUMN), new String[] { String.valueOf(type) }, TrCookie.NUMBER_COLUMN);
        return trCookie;
    }

    public final String getDns() {
        return getString("dns");
    }

    public final byte[] getBytes(final String id) {
        final ConfigEntry configEntry = findSetting(id);
        return configEntry != null ? configEntry.getBlob() : null;
    }

    /**
     * Returns 18 bytes copied from offset 15 of the first cookie in list order whose type is 48,
     * 49 or 51, so that cookie's data must be at least 33 bytes long. Returns null when there is
     * none or when cookies is null. Example: types [52, 49] pick the second cookie.
     */
    public final byte[] extractCookieBytes(final ArrayList<TrCookie> cookies) {
        byte[] cookieBytes = null;

        if (cookies != null) {
            for (TrCookie trCookie : cookies) {
                // getType is unboxed here, so every cookie in the list needs a non-null type.
                switch (trCookie.getType()) {
                    case 48:
                    case 49:
                    case 51:
                        // The first matching cookie wins
                        cookieBytes = new byte[18];
                        ByteUtil.copyBytes(trCookie.getData(), 15, cookieBytes, 0, cookieBytes.length);
                        return cookieBytes;
                    default:
                        continue;
                }
            }
        }

        return cookieBytes;
    }

    public final long getSyncTimeout() {
        // Falls back to 60000 when no sync_timeout setting is stored.
        return getLong("sync_timeout", 60000L);
    }

    public final void setDns(final String dns) {
        putString("dns", dns);
    }

    public final long getKeyboxTimeout() {
        return getLong("keybox_timeout", 60000L);
    }

    /**
     * Uses the same scheme as setKpinToken: the text is converted to UTF-8, encrypted with the
     * secret-derived key and a fresh IV, and both values are stored.
     */
    public final void setSyncToken(final String syncToken) {
        // Create key
        final byte[] key = CryptoUtils.deriveKey(getSecret());
        // Create IV
        final byte[] iv = key != null ? CryptoUtils.randomBytes(key.length) : null;
        // Convert content
        final byte[] data = StringUtils.toUtf8Bytes(syncToken);
        if (key != null && iv != null && data != null) {
            putBytes("sync_token", CryptoUtils.encrypt(key, iv, data));
            putBytes("sync_token_iv", iv);
        }
    }

    public final int getBtleMessageTimeout() {
        // Falls back to 2000 when unset; the post-connect sleep below falls back to 500.
        return getInt("btle_message_timeout", 2000);
    }

    public final int getBtlePostConnectSleep() {
        return getInt("btle_post_connect_sleep", 500);
    }

    public final byte[] getAuthorizationId() {
        return getBytes("authorization_id");
    }

    public final byte[] getEncryptionKey() {
        return getBytes("encryption_key");
    }

    /**
     * Reverses setKpinToken using the stored IV and a key derived again from the current secret,
     * so a different secret will not recover the token. Returns null if the key, the IV or the
     * ciphertext is missing.
     */
    public final byte[] getKpinToken() {
        byte[] kpinToken = null;
        // Create key
        final byte[] key = CryptoUtils.deriveKey(getSecret());
        // Read IV
        final byte[] iv = getBytes("kpin_token_iv");
        // Read encrypted content
        final byte[] data = getBytes("kpin_token");
        if (key != null && iv != null && data != null) {
            kpinToken = CryptoUtils.decrypt(key, iv, data, true);
        }
        return kpinToken;
    }

    public final byte[] getKeyboxCookieBytes() {
        byte[] keyboxCookieValue = null;
        // Read from the type 1 cookie
        final byte[] cookieValue = getCookieData(1);
        // Needs at least 25 bytes, then returns bytes 8 to 23 of the type 1 cookie; a shorter or
        // missing cookie gives null.
        if (cookieValue != null && cookieValue.length > 24) {
            keyboxCookieValue = new byte[16];
            ByteUtil.copyBytes(cookieValue, 8, keyboxCookieValue, 0, keyboxCookieValue.length);
        }
        return keyboxCookieValue;
    }

    /**
     * Decrypts like getKpinToken and decodes the result as UTF-8; it returns null when anything is
     * missing or decryption yields null.
     */
    public final String getSyncToken() {
        String syncToken = null;
        // Create key
        final byte[] key = CryptoUtils.deriveKey(getSecret());
        // Read IV
        final byte[] iv = getBytes("sync_token_iv");
        // Read encrypted content
        final byte[] data = getBytes("sync_token");
        if (key != null && iv != null && data != null) {
            final byte[] content = CryptoUtils.decrypt(key, iv, data, true);
            if (content != null) {
                syncToken = StringUtils.utf8String(content);
            }
        }
        return syncToken;
    }

    public final long getStoredSerialNumber() {
        return getLong("serial_number");
    }

    public final boolean isTrustKeyTime() {
        return getBoolean("trust_key_time");
    }

    public final boolean isDebugLoggingEnabled() {
        return getBoolean("debug_logging_enabled");
    }

    /**
     * Loads the stored flag on first call and serves it from memory afterwards until
     * setDebugLoggingEnabled replaces it.
     */
    public final boolean isDebugLoggingCached() {
        if (cachedDebugLogging == null) {
            cachedDebugLogging = isDebugLoggingEnabled();
        }
        return cachedDebugLogging;
    }

    /**
     * Lazily loads the stored serial, or 0 if it is absent; setSerialNumber clears the cache so
     * the next call reloads it.
     */
    public final long getCachedSerialNumber() {
        if (cachedSerialNumber == null) {
            cachedSerialNumber = getStoredSerialNumber();
        }
        return cachedSerialNumber;
    }

    public final void deleteExpiredCookies() {
        // Removes every cookie whose type is neither 0 nor 1, whatever its access window.
        delete(TrCookie.TABLE_NAME, String.format(Locale.getDefault(), "%s NOT IN (?, ?)", TrCookie.TYPE_COLUMN), new String[] { String.valueOf(0), String.valueOf(1) });
    }

    /**
     * Reads byte 24 of the type 1 cookie and tests it with ByteUtil.testBit at index 8; false when
     * no such cookie exists.
     */
    public final boolean hasKeyboxFlag() {
        boolean hasFlag = false;
        final byte[] cookieData = getCookieData(1);
        if (cookieData != null) {
            final int value = ByteUtil.readByte(cookieData, 24);
            hasFlag = ByteUtil.testBit(value, 8);
        }
        return hasFlag;
    }

    /**
     * Byte 25 of the type 1 cookie, or 0 when there is no such cookie.
     */
    public final int getKeyboxLevel() {
        int keyboxLevel = 0;
        final byte[] cookieData = getCookieData(1);
        if (cookieData != null) {
            keyboxLevel = ByteUtil.readByte(cookieData, 25);
        }
        return keyboxLevel;
    }

    @Override
    public String getDatabaseName() {
        return "trframework_db";
    }

    @Override
    public int getVersion() {
        // getTables switches on this value, so while it returns 4 only the case 4 table list is
        // used.
        return 4;
    }

    @Override
    public Vector<Persistable> getTables() {
        // Lists the Persistable tables for the current version: version 4 uses UploadRecord where
        // versions 2 and 3 use DebugLogEntry, and version 1 has only the cookie and config tables.
        final Vector<Persistable> tables = new Vector<Persistable>();
        final int databaseVersion = getVersion();
        switch (databaseVersion) {
            case 4:
                tables.add(new TrCookie());
                tables.add(new ConfigEntry());
                tables.add(new TrackingRecord());
                tables.add(new UploadRecord());
            break;
            case 3:
            case 2:
                tables.add(new TrCookie());
                tables.add(new ConfigEntry());
                tables.add(new TrackingRecord());
                tables.add(new DebugLogEntry());
            break;
            case 1:
                tables.add(new TrCookie());
                tables.add(new ConfigEntry());
            break;
            default:
                break;
        }
        return tables;
    }
}
