/*
 * Relays the outcome of a Facebook login to one optional listener and logs each outcome. After a
 * successful login the current profile may not be loaded yet, so onSuccess either reports it at
 * once or starts a ProfileTracker that reports the first non-null profile change and then stops
 * itself. An error forwards the exception message, and a cancel is only logged.
 */
package com.jaltetix.interfaces;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.jaltetix.utils.LogUtils;

/**
 * Passes the result of a Facebook login to an optional SocialJaltetixLoginListener; without a
 * listener, results are only logged.
 */
public final class FacebookCallbackImpl implements FacebookCallback<LoginResult> {

    /**
     * Tracker that waits for the profile after a success; kept so a later success can stop it
     * before starting another.
     */
    private ProfileTracker mProfileTracker;
    private SocialJaltetixLoginListener socialJaltetixLoginListener;

    @Override
    public void onSuccess(LoginResult loginResult) {
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            // Stops any tracker left from an earlier success so that two trackers do not report
            // the same login.
            if (mProfileTracker != null) {
                mProfileTracker.stopTracking();
            }
            mProfileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile,
                                                       Profile currentProfile) {
                    // currentProfile is read after oldProfile, so when both exist the new
                    // profile's id and name are the ones sent.
                    if (oldProfile != null || currentProfile != null) {
                        String socialId = "";
                        String accountName = "";
                        if (oldProfile != null) {
                            socialId = oldProfile.getId();
                            accountName = oldProfile.getName();
                        }
                        if (currentProfile != null) {
                            socialId = currentProfile.getId();
                            accountName = currentProfile.getName();
                        }
                        if (socialJaltetixLoginListener != null) {
                            socialJaltetixLoginListener.socialLogin("Facebook", socialId, accountName);
                        }
                        mProfileTracker.stopTracking();
                        LogUtils.i("FacebookCallback: User successfully logged in as " + accountName);

                    }
                }
            };
            mProfileTracker.startTracking();
        } else {
            LogUtils.i("FacebookCallback: User successfully logged in as " + profile.getName());
            if (socialJaltetixLoginListener != null) {
                socialJaltetixLoginListener.socialLogin("Facebook", profile.getId(), profile.getName());
            }
        }
    }

    @Override
    public void onCancel() {
        LogUtils.i("FacebookCallback: User cancelled facebook login action");
    }

    @Override
    public void onError(FacebookException exception) {
        String error = exception.getMessage();
        LogUtils.e("FacebookCallback: Error!! " + error);
        if (socialJaltetixLoginListener != null) {
            socialJaltetixLoginListener.onFacebookLoginError(error);
        }
    }

    /**
     * Replaces any earlier listener, since only one is held; results that arrive before this call
     * go only to the log.
     */
    public void addSocialJaltetixListener(SocialJaltetixLoginListener socialJaltetixLoginListener) {
        this.socialJaltetixLoginListener = socialJaltetixLoginListener;
    }

}
