package com.jaltetix;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.jaltetix.qozix.tileview.active.active2.MediaPlayerManager;

/**
 * The application: holds the application context, the app's component, the shared media player
 * and the page orientation the reader works in.
 */
public class JaltetixApplication extends Application {

    private static Context sContext;
    private static AppComponent sAppComponent;
    private static int sPageOrientation = Configuration.ORIENTATION_PORTRAIT;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        sAppComponent = new AppComponent(sContext);
        // The sound players share one media player, created here on the main thread.
        MediaPlayerManager.initialize(sContext);
        sPageOrientation = getResources().getConfiguration().orientation;
    }

    public static Context getContext() {
        return sContext;
    }

    public static AppComponent getAppComponent() {
        return sAppComponent;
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
