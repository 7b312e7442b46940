// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: what the stand-in database throws, among others
// when it is opened with a password other than the one it was created with.
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) {
        super(message);
    }
}
