// Stand-in for the Facebook Android SDK (com.facebook:facebook-android-sdk 4.x): only the members the
// app calls. No network: sign-in answers with the user that the system property
// "jaltetix.facebook.user" names, and the share dialog records what was shared.
package com.facebook;

import android.content.Context;

/**
 * The SDK's set-up state.
 */
public final class FacebookSdk {

    private static volatile Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new FacebookException("sdkInitialize needs a context");
        }
        sApplicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public static boolean isInitialized() {
        return sApplicationContext != null;
    }
}
