package com.sydavo.ble;

import android.util.Log;

/**
 * Writes the framework's log lines to Android's log under one tag, each prefixed with the class
 * and method that logged it. Logging never throws into the caller.
 */
final class Logger {
    private static final String TAG = "TRFramework";

    private Logger() {
    }

    private static String format(Class<?> source, String method, String message) {
        // Anonymous classes have no simple name, so the full name is used instead.
        String name = source != null ? source.getSimpleName() : "";
        if (name.length() == 0 && source != null) {
            name = source.getName();
        }
        return name + "." + method + ": " + message;
    }

    public static void logVerbose(Class<?> source, String method, String message) {
        Log.v(TAG, format(source, method, message));
    }

    public static void logInfo(Class<?> source, String method, String message) {
        Log.i(TAG, format(source, method, message));
    }

    public static void logWarning(Class<?> source, String method, String message) {
        Log.w(TAG, format(source, method, message));
    }

    public static void logWarningException(Class<?> source, String method, Exception e) {
        Log.w(TAG, format(source, method, String.valueOf(e)), e);
    }

    public static void logException(Class<?> source, String method, Exception e) {
        Log.e(TAG, format(source, method, String.valueOf(e)), e);
    }

    public static void logError(Class<?> source, String method, String detail, Exception e) {
        Log.e(TAG, format(source, method, detail), e);
    }
}
