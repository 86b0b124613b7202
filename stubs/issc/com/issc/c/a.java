/*
 * Stand-in for the ISSC Bluetooth LE library, which no registry serves (see README): its logger.
 */
package com.issc.c;

import android.util.Log;

/**
 * Logs under one tag: a debug, b warning, c verbose, d info, e error.
 */
public final class a {
    private static final String TAG = "Lokly";

    private a() {
    }

    public static void a(String msg) {
        Log.d(TAG, msg);
    }

    public static void b(String msg) {
        Log.w(TAG, msg);
    }

    public static void c(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
