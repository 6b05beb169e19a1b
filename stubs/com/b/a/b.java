// Stand-in for an obfuscated logging helper (com.b.a.b): a = debug, b = info, c = error.
package com.b.a;

import android.util.Log;

public class b {
    private static final String TAG = "Burze";

    public static void a(String message) {
        Log.d(TAG, message);
    }

    public static void a(String message, String detail) {
        Log.d(TAG, message + ": " + detail);
    }

    public static void b(String message) {
        Log.i(TAG, message);
    }

    public static void c(String message) {
        Log.e(TAG, message);
    }

    public static void c(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
