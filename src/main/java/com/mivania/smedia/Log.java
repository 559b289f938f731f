package com.mivania.smedia;

/**
 * The library's log: printf-style messages written through android.util.Log.
 */
public class Log {
    private static final String TAG = "sMedia";

    public static void e(String format, Object... args) {
        android.util.Log.e(TAG, String.format(format, args));
    }
}
