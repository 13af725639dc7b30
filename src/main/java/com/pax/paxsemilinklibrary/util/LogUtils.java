/*
 * Wraps android.util.Log so that each call is written only when the static debug level enables it,
 * and with the default level nothing is logged. Each method has one form that takes a
 * caller-supplied tag and one that uses the fixed default tag.
 */
package com.pax.paxsemilinklibrary.util;

import android.util.Log;

public class LogUtils {


    public enum EDebugLevel {
        DEBUG_LEVEL_NONE,
        DEBUG_LEVEL_ALL,
        DEBUG_LEVEL_D,
        DEBUG_LEVEL_W,
        DEBUG_LEVEL_E,
        DEBUG_LEVEL_I
    }


    private static final String TAG = "PaxSemiService";

    /**
     * Shared by every call in the process. For example, DEBUG_LEVEL_W lets w() through but
     * silences e(), d() and i().
     */
    private static EDebugLevel debugLevel = EDebugLevel.DEBUG_LEVEL_NONE;

    public static void setDebugLevel(EDebugLevel debugLevel) {
        LogUtils.debugLevel = debugLevel;
    }

    public static void d(String tag, String msg) {

        if (debugLevel == EDebugLevel.DEBUG_LEVEL_D
                || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.d(tag, msg);
        }
    }

    public static void d(String message) {
        if (debugLevel == EDebugLevel.DEBUG_LEVEL_D
                || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.d(TAG, message);
        }

    }

    public static void e(String tag, String msg) {

        if (debugLevel == EDebugLevel.DEBUG_LEVEL_E
                || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.e(tag, msg);
        }
    }

    public static void e(String message) {

        if (debugLevel == EDebugLevel.DEBUG_LEVEL_E
                || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.e(TAG, message);
        }
    }


    /**
     * Logs the exception with an empty message, so the stack trace carries all the detail.
     */
    public static void e(String tag, Exception e) {

        if (debugLevel == EDebugLevel.DEBUG_LEVEL_E
                || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.e(tag, "", e);
        }
    }

    public static void i(String tag, String msg) {

        if (debugLevel == EDebugLevel.DEBUG_LEVEL_I
                || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.i(tag, msg);
        }
    }

    public static void i(String message) {

        if (debugLevel == EDebugLevel.DEBUG_LEVEL_I
                || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.i(TAG, message);
        }
    }

    public static void w(String tag, String msg) {

        if (debugLevel == EDebugLevel.DEBUG_LEVEL_W
                || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.w(tag, msg);
        }
    }

    public static void w(String message) {

        if (debugLevel == EDebugLevel.DEBUG_LEVEL_W
                || debugLevel == EDebugLevel.DEBUG_LEVEL_ALL) {
            Log.w(TAG, message);
        }
    }
}
