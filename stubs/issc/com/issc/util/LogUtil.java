/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): its logger.
 */
package com.issc.util;

import android.util.Log;

/**
 * Logs under one tag.
 */
public final class LogUtil {
    private static final String TAG = "Lokly";

    private LogUtil() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
