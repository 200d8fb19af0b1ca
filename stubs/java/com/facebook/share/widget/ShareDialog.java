// Stand-in for the Facebook Android SDK (com.facebook:facebook-android-sdk 4.x): only the members the
// app calls. It shows nothing and needs no network: each share is recorded (read it back with
// getSharedContents) and reported to the registered callback as done, on the main thread.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog that shares content to Facebook.
 */
public final class ShareDialog {

    public enum Mode {
        AUTOMATIC
    }

    private static final List<ShareContent> sSharedContents = new ArrayList<>();

    private final Activity mActivity;
    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        if (callbackManager == null) {
            throw new FacebookException("registerCallback needs a CallbackManager");
        }
        mCallback = callback;
    }

    public void show(ShareContent content, Mode mode) {
        if (mActivity == null || content == null) {
            throw new FacebookException("Nothing to share, or no activity to share from");
        }
        synchronized (sSharedContents) {
            sSharedContents.add(content);
        }
        final FacebookCallback<Sharer.Result> callback = mCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new Sharer.Result()));
        }
    }

    /** Everything shared so far, oldest first. */
    public static List<ShareContent> getSharedContents() {
        synchronized (sSharedContents) {
            return new ArrayList<>(sSharedContents);
        }
    }
}
