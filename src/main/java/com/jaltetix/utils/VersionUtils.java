package com.jaltetix.utils;

import android.os.Build;

/**
 * Checks of the Android version the app runs on.
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /** True from KitKat (API 19) on. */
    public static boolean isHigherEqualToKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
