// Stand-in for the Facebook Android SDK (com.facebook:facebook-android-sdk 4.x): only the members the
// app calls. Sign-in needs no network: it signs in the user that the system property
// "jaltetix.facebook.user" names, as "id:name" (or just "id", which then is the name too); unset,
// the sign-in fails with an error.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.Collection;

/**
 * Signs the user in to Facebook and out again; the outcome goes to the registered callback on the
 * main thread.
 */
public final class LoginManager {

    /** The system property that names the Facebook user the sign-in returns. */
    public static final String USER_PROPERTY = "jaltetix.facebook.user";

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** The callback that the next sign-in reports to; it replaces an earlier one. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (callbackManager == null) {
            throw new FacebookException("registerCallback needs a CallbackManager");
        }
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize first");
        }
        final FacebookCallback<LoginResult> callback = mCallback;
        final String user = System.getProperty(USER_PROPERTY);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (user == null || user.trim().isEmpty()) {
                if (callback != null) {
                    callback.onError(new FacebookException("No Facebook user is signed in on this device"));
                }
                return;
            }
            int colon = user.indexOf(':');
            String id = colon < 0 ? user.trim() : user.substring(0, colon).trim();
            String name = colon < 0 ? id : user.substring(colon + 1).trim();
            Profile.setCurrentProfile(new Profile(id, name));
            if (callback != null) {
                callback.onSuccess(new LoginResult());
            }
        });
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
    }
}
