// Stand-in for the Facebook Android SDK (com.facebook:facebook-android-sdk 4.x): only the members the
// app calls (none: the app reads the signed-in user from Profile).
package com.facebook.login;

/**
 * A successful sign-in.
 */
public final class LoginResult {

    LoginResult() {
    }
}
