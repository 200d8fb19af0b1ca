package com.jaltetix;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The application: holds the application context and the page orientation the reader works in.
 */
public class JaltetixApplication extends Application {

    private static Context sContext;
    private static int sPageOrientation = Configuration.ORIENTATION_PORTRAIT;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        sPageOrientation = getResources().getConfiguration().orientation;
    }

    public static Context getContext() {
        return sContext;
    }

    public static int getPageOrientation() {
        return sPageOrientation;
    }

    public static void setPageOrientation(int orientation) {
        sPageOrientation = orientation;
    }

    public static boolean isOrientationPortrait() {
        return sPageOrientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
