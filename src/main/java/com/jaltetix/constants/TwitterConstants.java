package com.jaltetix.constants;

/**
 * Names for the Twitter sign-in: the app's OAuth keys, the callback address the authorisation
 * page returns to, the intent extra and the preference keys of the stored Twitter session.
 */
public final class TwitterConstants {

    /** The app's key and secret at Twitter (placeholders, like the publisher's login secrets). */
    public static final String TWITTER_CONSUMER_KEY = "<twitter-consumer-key>";
    public static final String TWITTER_CONSUMER_SECRET = "<twitter-consumer-secret>";

    /** Where Twitter's authorisation page sends the user back; OAuthActivity stops there. */
    public static final String TWITTER_CALLBACK_URL = "jaltetix-oauth://twitter";
    public static final String URL_PARAMETER_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

    /** Intent extra of OAuthActivity: the authorisation page to open. */
    public static final String STRING_EXTRA_AUTHENCATION_URL = "AuthencationUrl";

    /** Default shared-preference keys of the Twitter session. */
    public static final String PREFERENCE_TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN";
    public static final String PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET = "TWITTER_OAUTH_TOKEN_SECRET";
    public static final String PREFERENCE_TWITTER_IS_LOGGED_IN = "TWITTER_IS_LOGGED_IN";

    private TwitterConstants() {
    }
}
