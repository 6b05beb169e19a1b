// Stand-in for a small logging utility: writes to android.util.Log.
package com.logging.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Burze";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message, String detail) {
        Log.d(TAG, message + ": " + detail);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
