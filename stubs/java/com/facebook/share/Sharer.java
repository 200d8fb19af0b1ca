// Stand-in for the Facebook Android SDK (com.facebook:facebook-android-sdk 4.x): only the members the
// app calls.
package com.facebook.share;

/**
 * Something that shares content to Facebook.
 */
public interface Sharer {

    /** A finished share. */
    final class Result {

        public Result() {
        }
    }
}
