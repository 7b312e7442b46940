package com.sydavo.ble;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Base of the framework's encrypted database. One database is open at a time, held in
 * instance. Opening with a secret creates the tables of getTables on first use and runs
 * onUpgrade when getVersion has changed; opening without one removes the database. Rows are
 * read into and written from the Persistable classes, whose no-argument constructors build the
 * objects a query returns.
 */
abstract class TrDatabase {
    protected static TrDatabase instance;

    private String secret;
    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public abstract String getDatabaseName();

    public abstract int getVersion();

    public abstract Vector<Persistable> getTables();

    public abstract void onConfigure(SQLiteDatabase db);

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Closes the open database and deletes its file, so the next open with a secret starts
     * empty.
     */
    public static SyncError openDatabase(Context context, Class<? extends TrDatabase> databaseClass) {
        try {
            closeInstance();
            context.deleteDatabase(databaseClass.getDeclaredConstructor().newInstance().getDatabaseName());
            return null;
        } catch (Exception e) {
            Logger.logException(TrDatabase.class, "resetDatabase", e);
            return new SyncError(ErrorCode.TRFrameworkErrorUndefined, e);
        }
    }

    /**
     * Opens the database with the secret as its password and makes it the instance. A database
     * created with another secret is refused with TRFrameworkErrorInitFailureIncorrectPassword.
     */
    public static SyncError openDatabase(Context context, Class<? extends TrDatabase> databaseClass, String secret) {
        closeInstance();
        try {
            final TrDatabase opened = databaseClass.getDeclaredConstructor().newInstance();
            opened.secret = secret;
            SQLiteDatabase.loadLibs(context);
            opened.helper = new SQLiteOpenHelper(context, opened.getDatabaseName(), null, opened.getVersion()) {
                @Override
                public void onConfigure(SQLiteDatabase db) {
                    opened.onConfigure(db);
                }

                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (Persistable table : opened.getTables()) {
                        opened.logStatement(SqlBuilder.createTableSql(table));
                        db.execSQL(SqlBuilder.createTableSql(table));
                    }
                    opened.onCreate(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    opened.onUpgrade(db, oldVersion, newVersion);
                }
            };
            opened.database = opened.helper.getWritableDatabase(secret);
            instance = opened;
            return null;
        } catch (net.sqlcipher.database.SQLiteException e) {
            Logger.logException(TrDatabase.class, "openDatabase", e);
            return new SyncError(ErrorCode.TRFrameworkErrorInitFailureIncorrectPassword, e);
        } catch (Exception e) {
            Logger.logException(TrDatabase.class, "openDatabase", e);
            return new SyncError(ErrorCode.TRFrameworkErrorUndefined, e);
        }
    }

    private static void closeInstance() {
        if (instance != null) {
            instance.helper.close();
            instance = null;
        }
    }

    public final String getSecret() {
        return secret;
    }

    public final void logStatement(String sql) {
        Logger.logInfo(getClass(), "execSql", sql);
    }

    /**
     * Ends the transaction a statement batch began; the database itself stays open.
     */
    public final void closeDatabase(SQLiteDatabase db) {
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * The first row in orderBy order, or null.
     */
    public final <T extends Persistable> T queryOne(Class<T> rowClass, String where, String[] args, String orderBy) {
        ArrayList<T> rows = queryList(rowClass, where, args, orderBy, "1");
        return rows != null && rows.size() > 0 ? rows.get(0) : null;
    }

    /**
     * Every matching row, possibly none; null when the query fails. A null or empty where
     * selects all rows, and limit may be null.
     */
    public final <T extends Persistable> ArrayList<T> queryList(Class<T> rowClass, String where, String[] args, String orderBy, String limit) {
        try {
            String table = rowClass.getDeclaredConstructor().newInstance().getTableName();
            ArrayList<T> rows = new ArrayList<>();
            try (Cursor c = database.query(table, null, emptyToNull(where), emptyToNull(args), null, null, orderBy, limit)) {
                while (c.moveToNext()) {
                    T row = rowClass.getDeclaredConstructor().newInstance();
                    row.readFromCursor(c);
                    rows.add(row);
                }
            }
            return rows;
        } catch (Exception e) {
            Logger.logException(getClass(), "queryList", e);
            return null;
        }
    }

    /**
     * Inserts the row, or replaces the row with the same key.
     */
    public final <T extends Persistable> void replace(Class<T> rowClass, T row) {
        try {
            database.replace(row.getTableName(), null, row.toContentValues());
        } catch (Exception e) {
            Logger.logException(getClass(), "replace", e);
        }
    }

    public final <T extends Persistable> void insert(Class<T> rowClass, T row) {
        try {
            database.insert(row.getTableName(), null, row.toContentValues());
        } catch (Exception e) {
            Logger.logException(getClass(), "insert", e);
        }
    }

    public final void delete(String table, String where, String[] args) {
        try {
            database.delete(table, emptyToNull(where), emptyToNull(args));
        } catch (Exception e) {
            Logger.logException(getClass(), "delete", e);
        }
    }

    /**
     * The number of matching rows; 0 when the query fails.
     */
    public final long count(String table, String where, String[] args) {
        try (Cursor c = database.query(table, new String[] { "COUNT(*)" }, emptyToNull(where), emptyToNull(args), null, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } catch (Exception e) {
            Logger.logException(getClass(), "count", e);
            return 0L;
        }
    }

    public final void execute(String sql) {
        try {
            logStatement(sql);
            database.execSQL(sql);
        } catch (Exception e) {
            Logger.logException(getClass(), "execute", e);
        }
    }

    /**
     * The first column of the first row as bytes, or null when there is no row.
     */
    public final byte[] queryBlob(String sql, String[] args) {
        try (Cursor c = database.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } catch (Exception e) {
            Logger.logException(getClass(), "queryBlob", e);
            return null;
        }
    }

    private static String emptyToNull(String where) {
        return where != null && where.length() > 0 ? where : null;
    }

    private static String[] emptyToNull(String[] args) {
        return args != null && args.length > 0 ? args : null;
    }
}
