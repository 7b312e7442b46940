// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper on Android's SQLite. It does not encrypt: the
// first open stores a random salt and the SHA-256 of salt and password in a table, and a later open with another
// password throws SQLiteException, as SQLCipher does for a key that does not decrypt the file.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Before any callback, getWritableDatabase checks the password against the stored key, so a wrong
 * one fails before onConfigure, and a stored version above the given one throws rather than
 * calling onUpgrade. The opened wrapper is cached and returned without a new check until close,
 * and any RuntimeException while opening closes the Android database and is rethrown.
 */
public abstract class SQLiteOpenHelper {
    private static final String KEY_TABLE = "sqlcipher_standin_key";

    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Opens the database, creating it on first use, then runs onConfigure and, in one transaction,
     * onCreate for a new database or onUpgrade for an older version.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null) {
            return database;
        }
        File file = context.getDatabasePath(name);
        file.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            checkPassword(db, password != null ? password : "");
            SQLiteDatabase wrapped = new SQLiteDatabase(db);
            onConfigure(wrapped);
            int current = db.getVersion();
            if (current > version) {
                throw new SQLiteException("Can't downgrade database from version " + current + " to " + version);
            }
            if (current != version) {
                db.beginTransaction();
                try {
                    if (current == 0) {
                        onCreate(wrapped);
                    } else {
                        onUpgrade(wrapped, current, version);
                    }
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            database = wrapped;
            return wrapped;
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    private static void checkPassword(android.database.sqlite.SQLiteDatabase db, String password) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (salt BLOB, hash BLOB)");
        try (Cursor c = db.rawQuery("SELECT salt, hash FROM " + KEY_TABLE, null)) {
            if (c.moveToFirst()) {
                if (!Arrays.equals(c.getBlob(1), hash(c.getBlob(0), password))) {
                    throw new SQLiteException("file is not a database");
                }
                return;
            }
        }
        if (db.getVersion() != 0) {
            throw new SQLiteException("file is not a database");
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        ContentValues values = new ContentValues();
        values.put("salt", salt);
        values.put("hash", hash(salt, password));
        db.insert(KEY_TABLE, null, values);
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
