package com.jaltetix.utils;

import android.util.Log;

import com.jaltetix.BuildConfig;

/**
 * The app's log, under one tag. Accepts null messages (callers pass {@code getMessage()}).
 */
public final class LogUtils {

    private static final String TAG = "Jaltetix";

    /** True in a debug build. */
    public static final boolean IS_DEBUGGABLE = BuildConfig.DEBUG;

    private LogUtils() {
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
