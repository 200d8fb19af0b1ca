// Stand-in for the Facebook Android SDK (com.facebook:facebook-android-sdk 4.x): only the members the
// app calls.
package com.facebook;

/**
 * Told when the signed-in Facebook user changes, between startTracking and stopTracking.
 */
public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        Profile.addTracker(this);
    }

    public void stopTracking() {
        Profile.removeTracker(this);
    }
}
