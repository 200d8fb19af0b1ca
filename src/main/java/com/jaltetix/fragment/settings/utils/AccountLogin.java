/*
 * Single shared object that handles social sign-in and loads the signed-in user's subscriptions
 * and purchases. Facebook sign-in goes through LoginManager, using the callback that initFacebook
 * registers. Twitter sign-in starts with TwitterAuthenticateTask and continues in initControl when
 * the callback intent arrives. Both paths register this object as their listener, whose
 * socialLogin records provider, id and name and posts them to the backend. socialJaltetixCallback
 * then saves the login state and user data and notifies the SocialCompleteListener.
 * loadSubscriptionInfo starts two independent requests, each callback raises subRequestCount, and
 * at two completeUserInfo notifies the UserInfoLoadListener and sends a local broadcast.
 */
package com.jaltetix.fragment.settings.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.asynctask.TwitterAuthenticateTask;
import com.jaltetix.asynctask.TwitterGetAccessTokenTask;
import com.jaltetix.constants.TwitterConstants;
import com.jaltetix.data.accountSettings.AccountSettings;
import com.jaltetix.data.magazinedata.boughtmagazineData.Full_BoughtMagazine;
import com.jaltetix.data.magazinedata.boughtmagazineData.GetBoughtMagazineIds;
import com.jaltetix.data.magazinedata.subscriptiondata.FullSubscription;
import com.jaltetix.data.magazinedata.subscriptiondata.GetSubscriptions;
import com.jaltetix.data.magazinedata.subscriptiondata.Subscription;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.interfaces.FacebookCallbackImpl;
import com.jaltetix.interfaces.SocialCompleteListener;
import com.jaltetix.interfaces.SocialJaltetixLoginListener;
import com.jaltetix.interfaces.UserInfoLoadListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.utils.LogUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class AccountLogin implements SocialJaltetixLoginListener {
    /**
     * Number of requests that loadSubscriptionInfo starts; completeUserInfo acts only after both
     * callbacks have counted, whether each one succeeded or failed.
     */
    private static final int MAX_SUB_REQUEST_COUNT = 2;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AccountLogin sAccountLogin;
    private CallbackManager callbackManager;
    private SocialCompleteListener mSocialCompleteListener;
    private UserInfoLoadListener mUserInfoLoadListener;
    private RemoteApiManager remoteApiManager;
    /**
     * mFullName, mUserId and mProvider hold the sign-in in progress: socialJaltetixLogin sets
     * them, the callback stores them, and mProvider is also passed to onUserInfoComplete.
     */
    private String mFullName;
    private String mUserId;
    private String mProvider;
    /**
     * Responses received since the last reset in loadSubscriptionInfo, counting successes and
     * failures alike.
     */
    private int subRequestCount;

    private Callback<AccountSettings> socialJaltetixCallback = new Callback<AccountSettings>() {
        @Override
        public void onResponse(final Call<AccountSettings> call, final Response<AccountSettings> response) {
            if (response != null && response.body() != null && response.body() != null) {
                final AccountSettings accountSettings = response.body();
                // An error value of 0 means the backend accepted the sign-in.
                if (accountSettings.getError() == 0) {
                    SharedPreferenceUtils.storeBooleanInPreference("LOGIN_STATE", true);
                    storeSocialUserData(mProvider, mUserId, mFullName);
                    if (mSocialCompleteListener != null) {
                        mSocialCompleteListener.onSocialSuccess();
                    }
                } else {
                    final String statusMessage = accountSettings.getMsg();
                    // A rejection that carries a null or empty message does not notify the
                    // listener.
                    if (statusMessage != null && !statusMessage.equals("") && mSocialCompleteListener != null) {
                        mSocialCompleteListener.onSocialFail(statusMessage);
                    }
                }
            } else if (mSocialCompleteListener != null) {
                // An HTTP error or an empty body passes the HTTP status message, or null when
                // there is no response at all.
                mSocialCompleteListener.onSocialFail(response != null ? response.message() : null);
            }
        }

        @Override
        public void onFailure(final Call<AccountSettings> call, final Throwable t) {
            if (mSocialCompleteListener != null) {
                mSocialCompleteListener.onSocialFail(t.getMessage());
            }
        }
    };

    private Callback<Full_BoughtMagazine> boughtMagazineCallback = new Callback<Full_BoughtMagazine>() {
        @Override
        public void onResponse(final Call<Full_BoughtMagazine> call, final Response<Full_BoughtMagazine> response) {
            if (response != null && response.body() != null && response.body() != null && response.body().getResponse() != null) {
                final GetBoughtMagazineIds boughMagazineIds = response.body().getResponse().getBoughtMagazineIds();
                // Status 0 replaces the stored bought ids; any other status keeps the previous
                // ones.
                if (boughMagazineIds != null && boughMagazineIds.getStatus() == 0) {
                    MagazineResInfo.getInstance().setBoughtIds(boughMagazineIds.getBoughtMagazineIds());
                }
            }
            // Counted whether or not the data was usable, so a failed parse still lets completion
            // happen.
            ++subRequestCount;
            completeUserInfo();
        }

        @Override
        public void onFailure(final Call<Full_BoughtMagazine> call, final Throwable t) {
            ++subRequestCount;
            completeUserInfo();
        }
    };
    private Callback<FullSubscription> subscriptionCallback = new Callback<FullSubscription>() {
        @Override
        public void onResponse(final Call<FullSubscription> call, final Response<FullSubscription> response) {
            if (response != null && response.body() != null && response.body() != null && response.body().getResponse() != null) {
                final GetSubscriptions subscriptionData = response.body().getResponse().getSubscriptions();
                if (subscriptionData != null && subscriptionData.getSubScriptions() != null) {
                    final List<Subscription> subscriptionDataIds = subscriptionData.getSubScriptions();
                    // A set removes duplicate set ids: three subscriptions, two of them sharing
                    // one set id, give two entries. An empty list stores an empty set.
                    final Set<String> setIds = new HashSet<>();
                    for (Subscription subscriptionDataId : subscriptionDataIds) {
                        setIds.add(subscriptionDataId.getSetId());
                    }
                    MagazineResInfo.getInstance().setSubscriptionSetIds(setIds);
                }
            }
            ++subRequestCount;
            completeUserInfo();
        }

        @Override
        public void onFailure(final Call<FullSubscription> call, final Throwable t) {
            LogUtils.e(t.getMessage());
            ++subRequestCount;
            completeUserInfo();
        }
    };

    public static AccountLogin getInstance() {
        if (sAccountLogin == null) {
            sAccountLogin = new AccountLogin();
        }
        return sAccountLogin;
    }

    private AccountLogin() {
        this.remoteApiManager = new RemoteApiManager();
    }

    /**
     * Must run before fbOnActivityResult, because callbackManager is created here and is
     * dereferenced there without a check.
     */
    public void initFacebook() {
        FacebookSdk.sdkInitialize(JaltetixApplication.getContext());
        callbackManager = CallbackManager.Factory.create();
        final FacebookCallbackImpl fbCallback = new FacebookCallbackImpl();
        fbCallback.addSocialJaltetixListener(this);
        LoginManager.getInstance().registerCallback(callbackManager, fbCallback);
        updateFacebookHashKeys();
    }

    public void fbOnActivityResult(final int requestCode, final int resultCode, final Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only an intent whose URI starts with the callback URL starts the token exchange with this
     * object as listener. An intent with other data runs the task with an empty verifier and no
     * listener, and a null intent does nothing.
     */
    public void initControl(final Intent intent) {
        if (intent != null) {
            final Uri uri = intent.getData();
            if (uri != null && uri.toString().startsWith(TwitterConstants.TWITTER_CALLBACK_URL)) {
                final String verifier = uri.getQueryParameter(TwitterConstants.URL_PARAMETER_TWITTER_OAUTH_VERIFIER);
                final TwitterGetAccessTokenTask twitterGetAccessTokenTask = new TwitterGetAccessTokenTask();
                twitterGetAccessTokenTask.addSocialJaltetixListener(this);
                twitterGetAccessTokenTask.execute(verifier);
            } else {
                final TwitterGetAccessTokenTask twitterGetAccessTokenTask = new TwitterGetAccessTokenTask();
                twitterGetAccessTokenTask.execute("");
            }
        }
    }

    public void socialFacebookLogin(Activity activity) {
        // Requests read access to the public profile only; the result arrives through the callback
        // registered in initFacebook.
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
    }

    public void socialTwitterLogin(Context activity) {
        new TwitterAuthenticateTask(activity).execute();
    }

    public void setSocialCompleteListener(final SocialCompleteListener socialCompleteListener) {
        mSocialCompleteListener = socialCompleteListener;
    }

    public void setLoginCompleteListener(final UserInfoLoadListener userInfoLoadListener) {
        mUserInfoLoadListener = userInfoLoadListener;
    }

    public void getSubscriptions() {
        // Calling this or getBoughtIssues on its own skips the counter reset in
        // loadSubscriptionInfo, yet its callback still raises subRequestCount.
        remoteApiManager.getSubscriptions().enqueue(subscriptionCallback);
    }

    public void getBoughtIssues() {
        remoteApiManager.getBoughtMagazineIds().enqueue(boughtMagazineCallback);
    }

    @Override
    public void socialLogin(final String provider, final String userId, final String fullName) {
        socialJaltetixLogin(provider, userId, fullName);
    }

    @Override
    public void onFacebookLoginError(@NonNull final String message) {
        // Passes the Facebook error message straight to the listener set by
        // setSocialCompleteListener.
        mSocialCompleteListener.onSocialFail(message);
    }

    private void socialJaltetixLogin(String provider, String userId, String fullName) {
        mProvider = provider;
        mUserId = userId;
        mFullName = fullName;
        // Only "Facebook" and "Twitter" send a request. Any other provider stores the three fields
        // but sends nothing and notifies no one.
        switch (provider) {
            case "Facebook":
                remoteApiManager.socialFBJLogin(userId, fullName).enqueue(socialJaltetixCallback);
                break;
            case "Twitter":
                remoteApiManager.socialTwitterJLogin(userId, fullName).enqueue(socialJaltetixCallback);
                break;
        }
    }

    public void loadSubscriptionInfo() {
        // Reset before starting both requests, so the two callbacks count from 0 up to 2.
        subRequestCount = 0;
        getSubscriptions();
        getBoughtIssues();
    }

    public void storeJUserData(String fullName, String email) {
        // Sets mProvider so that a later onUserInfoComplete reports this provider; USER_EMAIL is
        // written only on this path.
        mProvider = "Jaltetix";
        SharedPreferenceUtils.storeStringInPreference("LOGIN_PROVIDE", "Jaltetix");
        SharedPreferenceUtils.storeStringInPreference("FULL_NAME", fullName);
        SharedPreferenceUtils.storeStringInPreference("USER_EMAIL", email);
    }

    private void storeSocialUserData(String loginProvider, String userId, String fullName) {
        // Shares the LOGIN_PROVIDE and FULL_NAME keys with storeJUserData; USER_ID is written only
        // for social sign-in.
        SharedPreferenceUtils.storeStringInPreference("LOGIN_PROVIDE", loginProvider);
        SharedPreferenceUtils.storeStringInPreference("USER_ID", userId);
        SharedPreferenceUtils.storeStringInPreference("FULL_NAME", fullName);
    }

    private void completeUserInfo() {
        // Equality makes this run only on the second response. The local broadcast is sent whether
        // or not a listener is set.
        if (subRequestCount == MAX_SUB_REQUEST_COUNT) {
            if (mUserInfoLoadListener != null) {
                subRequestCount = 0;
                mUserInfoLoadListener.onUserInfoComplete(mProvider);
            }
            // Receivers must register for this action string to learn that the stored id sets
            // changed.
            final Intent intent = new Intent("filter_update_id_set");
            LocalBroadcastManager.getInstance(JaltetixApplication.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Hashes each signing certificate of the named package with MessageDigest "SHA" and logs the
     * Base64 result. It returns nothing, and a lookup or algorithm error is only logged.
     */
    private void updateFacebookHashKeys() {
        try {
            final PackageInfo info = JaltetixApplication.getContext().getPackageManager().getPackageInfo(
                    "com.jaltetix.apps.jaltetix",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                final MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                LogUtils.i("key hash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            LogUtils.e("Error! Getting Hash Values in LoginFragment: " + e.getMessage());
        }

    }
}
