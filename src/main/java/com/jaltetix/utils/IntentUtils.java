package com.jaltetix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents to other apps.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Opens the app's page in the Play Store app, or in the browser where the store app is
     * missing.
     */
    public static void launchInPlayStore(Context context, String packageName) {
        if (context == null) {
            return;
        }
        try {
            context.startActivity(viewIntent(context, "market://details?id=" + packageName));
        } catch (ActivityNotFoundException e) {
            LogUtils.e("IntentUtils: no store app, opening the web page: " + e.getMessage());
            context.startActivity(viewIntent(context,
                    "https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
