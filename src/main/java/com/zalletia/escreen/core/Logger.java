/*
 * Writes debug and info messages to logcat under one shared tag, so the app's lines can be
 * filtered together.
 */
package com.zalletia.escreen.core;

import android.util.Log;

public class Logger {
    private static final String TAG = "escreen";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
