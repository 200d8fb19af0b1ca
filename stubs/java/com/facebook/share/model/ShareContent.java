// Stand-in for the Facebook Android SDK (com.facebook:facebook-android-sdk 4.x): only the members the
// app calls.
package com.facebook.share.model;

/**
 * Content that can be shared to Facebook.
 */
public abstract class ShareContent {
}
