package com.jaltetix.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.OAuthActivity;
import com.jaltetix.constants.TwitterConstants;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.fragment.dialog.MessageDialogFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.publisher.PublisherServer;

/**
 * Social logins from the login page (jobs A6, A7). Facebook: the sign-in stand-in answers with the
 * user its setting names, or fails without one. Twitter: the button opens Twitter's authorisation
 * page in OAuthActivity; its callback address comes back to the page, the verifier is traded for
 * an access token and the user. Either way the publisher then logs the social user in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    private static PublisherServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = PublisherServer.start();
        System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(ServerConfig.PROPERTY);
        sServer.stop();
    }

    /** Runs the main looper on until the value is there, for a few seconds at most. */
    private static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(50);
        }
        return value.call();
    }

    /** Opens the login page over the launcher, as the side menu's Login row does. */
    private static Fragment openLogin(FragmentChangeActivity host) throws Exception {
        host.addDialogFragment(LoginFragment.newFragment(), 1, true);
        return await(() -> {
            Fragment holder = host.getSupportFragmentManager().findFragmentByTag("settings");
            return holder == null ? null : holder.getChildFragmentManager().findFragmentByTag("dialog_content");
        });
    }

    @Test
    public void facebookLoginSignsInTheNamedUserOrShowsTheError() throws Exception {
        FragmentChangeActivity host = Robolectric.buildActivity(FragmentChangeActivity.class).setup().get();
        Fragment login = openLogin(host);

        System.clearProperty(LoginManager.USER_PROPERTY);
        login.getView().findViewById(R.id.btn_facebook_login).performClick();
        DialogFragment error = await(() -> (DialogFragment) login.getFragmentManager()
                .findFragmentByTag(MessageDialogFragment.TAG));
        assertNotNull("no Facebook user: the error shows", error);
        assertEquals(host.getString(R.string.facebook_login_error_message),
                ((TextView) error.getDialog().findViewById(R.id.tv_description)).getText().toString());
        assertFalse(SharedPreferenceUtils.isUserLoggedIn());
        error.dismiss();

        System.setProperty(LoginManager.USER_PROPERTY, "9001:Fay Facebook");
        try {
            login.getView().findViewById(R.id.btn_facebook_login).performClick();
            assertTrue("logged in", await(SharedPreferenceUtils::isUserLoggedIn));
            assertEquals("Facebook", SharedPreferenceUtils.loadStringFromPreference("LOGIN_PROVIDE"));
        } finally {
            System.clearProperty(LoginManager.USER_PROPERTY);
        }
    }

    @Test
    public void twitterLoginSignsInThroughAuthorisationPage() throws Exception {
        FragmentChangeActivity host = Robolectric.buildActivity(FragmentChangeActivity.class).setup().get();
        Fragment login = openLogin(host);
        login.getView().findViewById(R.id.btn_twitter_login).performClick();

        ShadowActivity shadowHost = shadowOf(host);
        Intent authorise = await(() -> shadowHost.peekNextStartedActivityForResult() == null
                ? null : shadowHost.getNextStartedActivityForResult().intent);
        assertNotNull("the authorisation page opens", authorise);
        assertEquals(OAuthActivity.class.getName(), authorise.getComponent().getClassName());

        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, authorise).setup().get();
        WebView webView = (WebView) oauth.findViewById(R.id.web_view);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(sServer.getBaseUrl() + "/oauth/authenticate?oauth_token="));

        // The user allows the app: the page sends the browser on to the callback address.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        String callback = connection.getHeaderField("Location");
        connection.disconnect();
        assertTrue(callback, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        assertTrue(oauth.isFinishing());
        ShadowActivity shadowOauth = shadowOf(oauth);
        assertEquals(Activity.RESULT_OK, shadowOauth.getResultCode());

        shadowHost.receiveResult(authorise, Activity.RESULT_OK, shadowOauth.getResultIntent());
        assertTrue("logged in", await(SharedPreferenceUtils::isUserLoggedIn));
        assertEquals("Twitter", SharedPreferenceUtils.loadStringFromPreference("LOGIN_PROVIDE"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(TwitterConstants.PREFERENCE_TWITTER_IS_LOGGED_IN, false));
    }
}
