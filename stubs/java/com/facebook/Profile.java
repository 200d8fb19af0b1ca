// Stand-in for the Facebook Android SDK (com.facebook:facebook-android-sdk 4.x): only the members the
// app calls.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in Facebook user: id and name. Changes are told to the started ProfileTrackers.
 */
public final class Profile {

    private static Profile sCurrentProfile;
    private static final List<ProfileTracker> sTrackers = new ArrayList<>();

    private final String mId;
    private final String mName;

    public Profile(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public static synchronized Profile getCurrentProfile() {
        return sCurrentProfile;
    }

    /** Sets the signed-in user (null when signed out) and tells the trackers. */
    public static void setCurrentProfile(Profile profile) {
        Profile old;
        List<ProfileTracker> trackers;
        synchronized (Profile.class) {
            old = sCurrentProfile;
            sCurrentProfile = profile;
            trackers = new ArrayList<>(sTrackers);
        }
        if (old != profile) {
            for (ProfileTracker tracker : trackers) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }

    static synchronized void addTracker(ProfileTracker tracker) {
        if (!sTrackers.contains(tracker)) {
            sTrackers.add(tracker);
        }
    }

    static synchronized void removeTracker(ProfileTracker tracker) {
        sTrackers.remove(tracker);
    }
}
