/*
 * Thin static wrappers over android.util.Log that pass tag and message through unchanged, so call
 * sites depend on one class.
 */
package com.ssd.utils;

import android.util.Log;

/**
 * Logging onto android.util.Log.
 */
public class Logger {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Logs the throwable's own message as the text, with its stack trace attached.
     */
    public static void e(String tag, Throwable e) {
        Log.e(tag, e.getMessage(), e);
    }
}
