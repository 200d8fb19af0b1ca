/*
 * Static helpers that read the screen orientation and the heap limit, and lock or release an
 * activity's orientation on large screens. restoreOrientation undoes lockOrientation by requesting
 * an unspecified orientation. Both do nothing for a null activity or when
 * DeviceMetricsUtils.isTablet reports false.
 */
package com.jaltetix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.jaltetix.utils.metrics.DeviceMetricsUtils;

public class DeviceUtils {


    /**
     * Throws so that even reflective instantiation fails, since the class holds only static
     * methods.
     */
    private DeviceUtils() {
        throw new RuntimeException("Unable to instantiate "
                + getClass());
    }


    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }


    public static boolean isCurrentHeapSizeOverBorderSize() {
        final long ITERATION_HEAP_FACTOR = 128l;//128mb
        final long maxMemory = Runtime.getRuntime().maxMemory();
        // 128 * 1024 * 1024 = 134217728 bytes, computed in long arithmetic because of the long
        // literal.
        return maxMemory >= (ITERATION_HEAP_FACTOR * 1024 * 1024);
    }


    public static void lockOrientation(Activity activity) {
        // SCREEN_ORIENTATION_LOCKED exists only from API 18 (JELLY_BEAN_MR2), so older tablets
        // stay unlocked.
        if(activity!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && DeviceMetricsUtils.isTablet()) {
            // Stop the screen orientation changing during an event
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    public static void restoreOrientation(Activity activity) {
        if (activity!=null && DeviceMetricsUtils.isTablet()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

}
