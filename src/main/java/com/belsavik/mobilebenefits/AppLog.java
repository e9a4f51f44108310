/*
 * Thin static wrappers that send each tag, message and throwable unchanged to android.util.Log at
 * debug, warning or error level.
 */
package com.belsavik.mobilebenefits;

import android.util.Log;

/**
 * The app's logging, through android.util.Log.
 */
public class AppLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
