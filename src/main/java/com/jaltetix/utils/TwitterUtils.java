package com.jaltetix.utils;

import android.support.annotation.Nullable;

import com.jaltetix.constants.TwitterConstants;
import com.jaltetix.factory.ServerConfig;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.conf.ConfigurationFactory;

/**
 * The app's Twitter client (twitter4j) for the sign-in: a request token for the authorisation
 * page, then the access token for the verifier that page returns, then the signed-in user.
 * Twitter's addresses go through the server setting.
 */
public final class TwitterUtils {

    private static final String TWITTER_HOST = "https://api.twitter.com";

    static {
        // twitter4j builds parts of its answers, such as a request token's authorisation page,
        // from its global configuration; this factory makes that the app's configuration too.
        if (System.getProperty("twitter4j.configurationFactory") == null) {
            System.setProperty("twitter4j.configurationFactory", AppConfigurationFactory.class.getName());
        }
    }

    private static TwitterUtils sInstance;

    private Twitter mTwitter;
    private RequestToken mRequestToken;

    private TwitterUtils() {
    }

    public static synchronized TwitterUtils getInstance() {
        if (sInstance == null) {
            sInstance = new TwitterUtils();
        }
        return sInstance;
    }

    /** The app's keys and Twitter's addresses, as the server setting has them now. */
    private static Configuration createConfiguration() {
        return new ConfigurationBuilder()
                .setOAuthConsumerKey(TwitterConstants.TWITTER_CONSUMER_KEY)
                .setOAuthConsumerSecret(TwitterConstants.TWITTER_CONSUMER_SECRET)
                .setOAuthRequestTokenURL(ServerConfig.rewrite(TWITTER_HOST + "/oauth/request_token"))
                .setOAuthAuthorizationURL(ServerConfig.rewrite(TWITTER_HOST + "/oauth/authorize"))
                .setOAuthAuthenticationURL(ServerConfig.rewrite(TWITTER_HOST + "/oauth/authenticate"))
                .setOAuthAccessTokenURL(ServerConfig.rewrite(TWITTER_HOST + "/oauth/access_token"))
                .setRestBaseURL(ServerConfig.rewrite(TWITTER_HOST + "/1.1/"))
                .build();
    }

    /**
     * Starts a sign-in with a new client: a request token that sends the user back to the
     * callback address, kept for the access token. Null when Twitter can't be reached or refuses.
     */
    @Nullable
    public synchronized RequestToken getRequestToken() {
        mTwitter = new TwitterFactory(createConfiguration()).getInstance();
        try {
            mRequestToken = mTwitter.getOAuthRequestToken(TwitterConstants.TWITTER_CALLBACK_URL);
            return mRequestToken;
        } catch (TwitterException | IllegalStateException e) {
            LogUtils.e("TwitterUtils: request token failed: " + e.getMessage());
            mRequestToken = null;
            return null;
        }
    }

    /**
     * The access token for the verifier of the last request token; the client then acts for that
     * user. Null without a request token, or when Twitter refuses.
     */
    @Nullable
    public synchronized AccessToken getAccessToken(String verifier) {
        if (mTwitter == null || mRequestToken == null) {
            LogUtils.e("TwitterUtils: no request token for the verifier");
            return null;
        }
        try {
            return mTwitter.getOAuthAccessToken(mRequestToken, verifier);
        } catch (TwitterException | IllegalStateException e) {
            LogUtils.e("TwitterUtils: access token failed: " + e.getMessage());
            return null;
        }
    }

    /** The signed-in user (after {@link #getAccessToken}), or null when Twitter can't tell. */
    @Nullable
    public synchronized User getUser() {
        if (mTwitter == null) {
            return null;
        }
        try {
            return mTwitter.verifyCredentials();
        } catch (TwitterException | IllegalStateException e) {
            LogUtils.e("TwitterUtils: user lookup failed: " + e.getMessage());
            return null;
        }
    }

    /** Forgets the sign-in: the next one starts with a new client and a new request token. */
    public synchronized void reset() {
        mRequestToken = null;
        mTwitter = null;
    }

    /** twitter4j's global configuration: the app's, built anew on each request. */
    public static final class AppConfigurationFactory implements ConfigurationFactory {

        @Override
        public Configuration getInstance() {
            return createConfiguration();
        }

        @Override
        public Configuration getInstance(String configTreePath) {
            return createConfiguration();
        }

        @Override
        public void dispose() {
            // Nothing is cached: each configuration is built when asked for.
        }
    }
}
