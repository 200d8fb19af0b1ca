package com.jaltetix.asynctask;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.constants.TwitterConstants;
import com.jaltetix.interfaces.SocialJaltetixLoginListener;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.TwitterUtils;

import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Ends the Twitter sign-in in the background: trades the verifier from the authorisation page for
 * an access token, stores the Twitter session, and looks up the user; the listener then gets the
 * user's id and name for the publisher's login. A failure is only logged.
 */
public class TwitterGetAccessTokenTask extends AsyncTask<String, Void, User> {

    private static final String PROVIDER = "Twitter";

    private SocialJaltetixLoginListener mListener;

    /** The single listener told of the signed-in user; it replaces an earlier one. */
    public void addSocialJaltetixListener(SocialJaltetixLoginListener listener) {
        mListener = listener;
    }

    @Override
    protected User doInBackground(String... params) {
        String verifier = params.length > 0 ? params[0] : null;
        if (TextUtils.isEmpty(verifier)) {
            LogUtils.e("TwitterGetAccessTokenTask: no verifier, the sign-in was not completed");
            return null;
        }
        TwitterUtils twitterUtils = TwitterUtils.getInstance();
        AccessToken accessToken = twitterUtils.getAccessToken(verifier);
        if (accessToken == null) {
            return null;
        }
        User user = twitterUtils.getUser();
        if (user == null) {
            return null;
        }
        PreferenceManager.getDefaultSharedPreferences(JaltetixApplication.getContext())
                .edit()
                .putString(TwitterConstants.PREFERENCE_TWITTER_OAUTH_TOKEN, accessToken.getToken())
                .putString(TwitterConstants.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, accessToken.getTokenSecret())
                .putBoolean(TwitterConstants.PREFERENCE_TWITTER_IS_LOGGED_IN, true)
                .apply();
        return user;
    }

    @Override
    protected void onPostExecute(User user) {
        if (user == null) {
            LogUtils.e("TwitterGetAccessTokenTask: Twitter sign-in failed");
            return;
        }
        LogUtils.i("TwitterGetAccessTokenTask: signed in to Twitter as " + user.getScreenName());
        if (mListener != null) {
            mListener.socialLogin(PROVIDER, String.valueOf(user.getId()), user.getName());
        }
    }
}
