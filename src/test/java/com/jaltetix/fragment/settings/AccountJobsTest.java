/*
 * Drives the account pages through the launched app's UI, then asks the local server directly over
 * HTTP what it now holds. post sends form data to sServer's base URL. gateway wraps an XML command
 * in an envelope with an optional TOKEN header. standInAccepts repeats the client's login hash to
 * learn whether a password works. Each test opens a page through the side menu, the library panel
 * or a host activity, types and taps, then awaits the result while idling the main looper. Tests
 * that call pointAtFailingServer set ServerConfig.PROPERTY back to sServer's base URL in a finally
 * block.
 */
package com.jaltetix.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltetix.PublisherTestBase;
import com.jaltetix.BuildConfig;
import com.jaltetix.R;
import com.jaltetix.StartTest;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.MagazineIssuesActivity;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.activity.OAuthActivity;
import com.jaltetix.activity.SubscribeActivityTest;
import com.jaltetix.constants.TwitterConstants;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.mylibrary.MyLibraryFragment;
import com.jaltetix.fragment.settings.utils.AccountLogin;
import com.jaltetix.utils.Encryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.facebook.login.LoginManager;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The account jobs and the about and privacy pages, each started where a user
 * starts (the side menu, the library's login panel) against the publisher stand-in; each checks
 * what the user sees and what the stand-in now holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class AccountJobsTest extends PublisherTestBase {

    // ------------------------------------------------------------------ what the user does

    /** Runs the main looper on until the value is there, for a few seconds at most. */
    static <T> T await(Callable<T> value) throws Exception {
        // Each of up to 100 rounds advances the main looper by 50 ms and also sleeps 50 ms of real
        // time, so delayed posts and background HTTP threads both progress. Null and Boolean.FALSE
        // count as "not yet", so one helper serves both object lookups and boolean conditions.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(50);
        }
        // After the last round one final value is returned, which may still be null or false for
        // the caller's assertion to reject.
        return value.call();
    }

    /** The page the account dialog shows now, or null when no dialog is open. */
    static Fragment page(FragmentActivity activity) {
        Fragment holder = activity.getSupportFragmentManager().findFragmentByTag("settings");
        // Account pages live in the child manager of the "settings" holder, not in the activity's
        // own manager.
        return holder == null ? null : holder.getChildFragmentManager().findFragmentByTag("dialog_content");
    }

    /** Opens the side menu and taps a row of one of its lists. */
    static void tapMenuRow(FragmentChangeActivity activity, int listId, int row) {
        activity.getSlidingMenu().showMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment menu = activity.getSupportFragmentManager().findFragmentByTag("navigation_menu");
        RecyclerView list = (RecyclerView) menu.getView().findViewById(listId);
        // Measured and laid out by hand at 360 wide and 2000 high, so every row has a view holder
        // to click.
        list.measure(0, 0);
        list.layout(0, 0, 360, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the side menu's account list; returns the page it opened. */
    static Fragment menu(FragmentChangeActivity activity, int row) throws Exception {
        tapMenuRow(activity, R.id.rv_settings, row);
        // The page is added by a fragment transaction, so it is awaited instead of being read
        // right after the tap.
        return await(() -> page(activity));
    }

    /**
     * Replaces the whole text of an EditText on the page without idling, so its effects show only
     * at the next tap or await.
     */
    static void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    /**
     * Clicks and idles once; that runs work posted straight to the main looper, but network
     * replies still have to be awaited by the caller.
     */
    static void tap(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the message dialog shown over the page, and returns its text after closing it. */
    static String message(FragmentManager fragments) throws Exception {
        MessageDialogFragment dialog = await(() -> {
            for (Fragment f : fragments.getFragments()) {
                // A MessageDialogFragment counts only once getDialog is non-null, which keeps a
                // prompt that has only been added from being read too early.
                if (f instanceof MessageDialogFragment && ((MessageDialogFragment) f).getDialog() != null) {
                    return (MessageDialogFragment) f;
                }
            }
            return null;
        });
        assertNotNull("a message shows", dialog);
        String text = ((TextView) dialog.getDialog().findViewById(R.id.tv_description)).getText().toString();
        // Dismissing before returning clears the prompt, so the page underneath can take the next
        // tap.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** Logs in through the side menu's Login page. */
    static void logInThroughMenu(FragmentChangeActivity activity, String email, String password) throws Exception {
        Fragment login = menu(activity, 0);
        type(login, R.id.et_account, email);
        type(login, R.id.et_password, password);
        tap(login, R.id.btn_submit);
        // Login ends on a background reply, so both the stored login flag and the closed dialog
        // are awaited.
        assertTrue("logged in", await(SharedPreferenceUtils::isUserLoggedIn));
        assertTrue("the dialog closes", await(() -> page(activity) == null));
    }

    /** Taps the side menu's Logout and approves the prompt; returns the prompt's text. */
    static String logOutThroughMenu(FragmentChangeActivity activity) {
        // When logged in, row 3 of the account list is Logout. Its prompt is a standalone
        // MessageDialogFragment in the activity's manager; the loop keeps the last one listed.
        tapMenuRow(activity, R.id.rv_settings, 3);
        MessageDialogFragment prompt = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            prompt = f instanceof MessageDialogFragment ? (MessageDialogFragment) f : prompt;
        }
        String text = ((TextView) prompt.getDialog().findViewById(R.id.tv_description)).getText().toString();
        // Clicking button_second carries the logout through, and the callers check its effects.
        prompt.getDialog().findViewById(R.id.button_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** Opens a page in a plain dialog host, as the app's screens do. */
    static Fragment open(AccountValidationTest.Host host, Fragment page) {
        // Adds the page directly to a host activity, so tests can open pages without the side menu
        // and close them while a request is pending.
        host.addDialogFragment(page, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        return page(host);
    }

    static boolean progressShown(Fragment page) {
        // False when the page has no progress text view or when it is not on screen; isShown also
        // needs every ancestor to be visible.
        TextView progress = (TextView) page.getView().findViewById(R.id.progress_textView);
        return progress != null && progress.isShown();
    }

    /** Fills the sign-up form and ticks its terms box. */
    private static void fillSignUp(Fragment create, String fullName, String email, String password, String retyped) {
        type(create, R.id.et_fullName, fullName);
        type(create, R.id.et_account, email);
        type(create, R.id.et_new_password, password);
        type(create, R.id.et_retype_new_password, retyped);
        ((CheckBox) create.getView().findViewById(R.id.checkbox_notification)).setChecked(true);
    }

    // ------------------------------------------------------------------ what the stand-in holds

    private static String post(String path, String form) throws Exception {
        // Posts a URL-encoded form straight to the local server without going through the app and
        // returns the reply body. getInputStream throws on an error status, so a failing call
        // fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(sServer.getBaseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        }
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** One XML gateway call, as a guest with that token (or anonymous). */
    static String gateway(String token, String command) throws Exception {
        // Without a token the header stays empty, which makes the call anonymous.
        String header = token == null ? "" : "<TOKEN>" + token + "</TOKEN>";
        return post("/Frontend/WebService/jcsip.php", "xml=" + enc("<Envelope><Header>" + header
                + "</Header><Request>" + command + "</Request></Envelope>"));
    }

    /** Whether the stand-in takes this e-mail and password, hashed with its security string. */
    static boolean standInAccepts(String email, String password) throws Exception {
        // A dotall regex cuts the security string out of the reply; when no SECSTR element
        // matches, replaceAll leaves the whole reply unchanged.
        String secStr = gateway(null, "<GetLoginSecStr></GetLoginSecStr>").replaceAll("(?s).*<SECSTR>(.*)</SECSTR>.*", "$1");
        // The hash is md5(md5(password) + secStr) and only the hash is sent; the login counts as
        // taken when the JSON reply contains "error":0.
        String hash = Encryption.md5(Encryption.md5(password) + secStr);
        return post("/Frontend/WebService/login.php", "email=" + enc(email) + "&password=" + hash).contains("\"error\":0");
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void emailLoginChecksTheAddressThenLogsIn() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        Fragment login = menu(activity, 0);
        assertTrue(login instanceof LoginFragment);
        FragmentManager dialogs = login.getFragmentManager();

        // A submit with both fields empty must first show the required-email message. An address
        // the page rejects then gets the invalid-email message, and neither attempt logs in.
        tap(login, R.id.btn_submit);
        assertEquals(activity.getString(R.string.required_message_email), message(dialogs));
        type(login, R.id.et_account, "jane@example");
        type(login, R.id.et_password, "pass123");
        tap(login, R.id.btn_submit);
        assertEquals(activity.getString(R.string.invalid_message_email), message(dialogs));
        assertFalse(SharedPreferenceUtils.isUserLoggedIn());

        type(login, R.id.et_account, "jane@example.com");
        tap(login, R.id.btn_submit);
        assertTrue("logged in", await(SharedPreferenceUtils::isUserLoggedIn));
        assertEquals("Jane Doe", SharedPreferenceUtils.loadStringFromPreference("FULL_NAME"));
        // Every stored preference value is searched, so the typed password may not appear under
        // any key.
        assertFalse("the password is not kept", SharedPreferenceUtils.getPreferences(activity).getAll().containsValue("pass123"));
        assertTrue("the dialog closes", await(() -> page(activity) == null));
    }

    @Test
    public void loginAndSignUpEndWhenTheHeldGuestCannotBeBound() throws Exception {
        // A guest id the publisher doesn't know: its bind answers a nonzero status.
        SharedPreferenceUtils.putGuestUserData("G-0", true);
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        Fragment create = menu(activity, 1);
        fillSignUp(create, "Gus Green", "gus@example.com", "gus12345", "gus12345");
        tap(create, R.id.btn_submit);
        // Sign-up with a guest id that cannot be bound must still log in and close the dialog.
        assertTrue("the dialog closes after sign-up", await(() -> SharedPreferenceUtils.isUserLoggedIn() && page(activity) == null));

        logOutThroughMenu(activity);
        // The same guest id is stored again after logout, so the login path meets the unbindable
        // guest too; logInThroughMenu's own checks then require that this login also completes.
        SharedPreferenceUtils.putGuestUserData("G-0", true);
        logInThroughMenu(activity, "gus@example.com", "gus12345");
    }

    @Test
    public void accountPagesAndUserInfoEndOnHttpErrors() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        Fragment login = menu(activity, 0);
        // From here the app's requests go to a server that answers with errors; the finally block
        // points ServerConfig.PROPERTY back at sServer and stops the failing one.
        HttpServer failing = pointAtFailingServer();
        try {
            type(login, R.id.et_account, "jane@example.com");
            type(login, R.id.et_password, "pass123");
            // performClick without idling, so the progress text can be seen before any reply
            // arrives.
            login.getView().findViewById(R.id.btn_submit).performClick();
            assertTrue(progressShown(login));
            ((LoginFragment) login).loginCallback.onResponse(null, Response.error(500, ResponseBody.create(null, "")));
            assertFalse("the login's error frees the page", progressShown(login));
            // This submit reaches the failing server when it asks for the security string, and
            // that error must free the page as well.
            tap(login, R.id.btn_submit);
            assertTrue("the security string's error frees it too", await(() -> !progressShown(login)));

            tap(login, R.id.tv_create_account);
            Fragment create = await(() -> page(activity) instanceof CreateAccountFragment ? page(activity) : null);
            fillSignUp(create, "Hal Hill", "hal@example.com", "hal12345", "hal12345");
            create.getView().findViewById(R.id.btn_submit).performClick();
            assertTrue(progressShown(create));
            assertTrue("the sign-up's error frees the page", await(() -> !progressShown(create)));

            // A one-element array lets the lambda set the flag; the listener of
            // loadSubscriptionInfo must fire even when every call fails.
            boolean[] done = {false};
            AccountLogin.getInstance().setLoginCompleteListener(provider -> done[0] = true);
            AccountLogin.getInstance().loadSubscriptionInfo();
            assertTrue("the user info still ends", await(() -> done[0]));
        } finally {
            System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
            failing.stop(0);
        }
    }

    @Test
    public void createAccountNeedsMatchingPasswordsThenLogsIn() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        Fragment create = menu(activity, 1);
        assertTrue(create instanceof CreateAccountFragment);
        // The two passwords differ in the last digit, so the mismatch message must show and the
        // server must not hold the account yet.
        fillSignUp(create, "Nina New", "nina@example.com", "nina2017", "nina2018");
        tap(create, R.id.btn_submit);
        assertEquals(activity.getString(R.string.mismatch_message_password), message(create.getFragmentManager()));
        assertFalse(standInAccepts("nina@example.com", "nina2017"));

        // Retyping the matching password sends the form; afterwards the server is asked directly
        // whether the new credentials work.
        type(create, R.id.et_retype_new_password, "nina2017");
        tap(create, R.id.btn_submit);
        assertTrue("logged in after sign-up", await(SharedPreferenceUtils::isUserLoggedIn));
        assertEquals("Nina New", SharedPreferenceUtils.loadStringFromPreference("FULL_NAME"));
        assertTrue("the dialog closes", await(() -> page(activity) == null));
        assertTrue("the stand-in holds the account", standInAccepts("nina@example.com", "nina2017"));
    }

    @Test
    public void forgotPasswordConfirmsAndGoesBackToLogin() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        Fragment login = menu(activity, 0);
        tap(login, R.id.tv_forgot_password);
        Fragment forgot = await(() -> page(activity) instanceof ForgotPasswordFragment ? page(activity) : null);
        assertNotNull("the forgot-password page opens", forgot);
        type(forgot, R.id.et_account, "jane@example.com");
        tap(forgot, R.id.btn_submit);
        // A successful request goes back to the login page and confirms with a toast rather than a
        // message dialog.
        assertTrue("back on the login page", await(() -> page(activity) instanceof LoginFragment));
        assertEquals(activity.getString(R.string.forgot_password_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void changePasswordOnTabletStoresTheNewOne() throws Exception {
        // The account is created on the server directly, so the test starts from a known password
        // without going through the sign-up page.
        post("/Frontend/WebService/createAccount.php", "name=Carl&email=carl%40example.com&password=carl1234");
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        logInThroughMenu(activity, "carl@example.com", "carl1234");

        // Logged in, row 0 of the account list opens the password change page.
        Fragment change = menu(activity, 0);
        assertTrue(change instanceof ChangePasswordFragment);
        assertHintShownOnce(change, R.id.layout_current_password);
        assertHintShownOnce(change, R.id.layout_new_password);
        assertHintShownOnce(change, R.id.layout_retype_new_password);
        type(change, R.id.et_current_password, "carl1234");
        type(change, R.id.et_new_password, "carl5678");
        type(change, R.id.et_retype_new_password, "carl5678");
        tap(change, R.id.btn_submit);
        assertEquals(activity.getString(R.string.change_password_success), message(change.getFragmentManager()));
        // The server must take the new password and refuse the old one.
        assertTrue(standInAccepts("carl@example.com", "carl5678"));
        assertFalse(standInAccepts("carl@example.com", "carl1234"));
    }

    @Test
    public void guestIsCreatedReusedAndBoundToALogin() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        Fragment login = menu(activity, 0);
        // Two taps are needed: the login page's guest link opens LoginAsGuestFragment, and that
        // page's own guest button creates the guest.
        tap(login, R.id.tv_login_guest);
        Fragment guestPage = await(() -> page(activity) instanceof LoginAsGuestFragment ? page(activity) : null);
        tap(guestPage, R.id.tv_login_guest);
        assertTrue("guest", await(SharedPreferenceUtils::isExistsGuestUser));
        String guestId = SharedPreferenceUtils.getGuestUserAccountID();
        String token = SharedPreferenceUtils.getAccountIdJWT();
        assertTrue(guestId, guestId.startsWith("G-"));
        // The token stored for the guest is sent straight to the gateway, so this checks the
        // server side, not only the app's preferences.
        assertTrue("the stand-in knows the guest", gateway(token, "<GetBoughtMagazines/>").contains("<Status>0</Status>"));

        // Reuse: logged out, the guest comes back from the login page; no new one is made.
        assertTrue(await(() -> page(activity) == null));
        logOutThroughMenu(activity);
        // Logout clears the guest flag, yet the guest id read later is the same one, so the id is
        // kept for reuse.
        assertFalse(SharedPreferenceUtils.isExistsGuestUser());
        tap(menu(activity, 0), R.id.tv_login_guest);
        tap(await(() -> page(activity) instanceof LoginAsGuestFragment ? page(activity) : null), R.id.tv_login_guest);
        assertTrue(await(SharedPreferenceUtils::isExistsGuestUser));
        assertEquals(guestId, SharedPreferenceUtils.getGuestUserAccountID());

        // The guest buys Summer Games (the billing stand-in set to paid for it).
        assertTrue(await(() -> page(activity) == null));
        SubscribeActivityTest.buyPaid(activity, SubscribeActivityTest.SINGLE);

        // Bind: Bob logs in from the library's login panel; the guest's purchase is now Bob's.
        tapMenuRow(activity, R.id.rv_main, 3); // Library, after the guest's header row
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("content") instanceof MyLibraryFragment);
        // This btn_submit is the library panel's login button, found among the activity's views
        // rather than on a page.
        activity.findViewById(R.id.btn_submit).performClick();
        Fragment libraryLogin = await(() -> page(activity));
        type(libraryLogin, R.id.et_account, "bob@example.com");
        type(libraryLogin, R.id.et_password, "bob12345");
        tap(libraryLogin, R.id.btn_submit);
        // Logging in with a stored guest binds the guest to the account. The guest data is cleared
        // once that finishes, and the guest's bought issue then shows among the account's
        // purchases on the server.
        assertTrue("guest data cleared after the bind", await(() -> !SharedPreferenceUtils.isExistsGuestUserData()));
        assertTrue(SharedPreferenceUtils.isUserLoggedIn());
        assertTrue("the guest's purchase is Bob's", SubscribeActivityTest.boughtOnServer().contains("1001"));
    }

    @Test
    public void facebookLoginFromTheMenuLogsInTheSocialUser() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        // LoginManager.USER_PROPERTY supplies the social user as a number, a colon and the display
        // name that later becomes FULL_NAME; it is cleared in finally.
        System.setProperty(LoginManager.USER_PROPERTY, "9001:Fay Facebook");
        try {
            tap(menu(activity, 0), R.id.btn_facebook_login);
            assertTrue("logged in", await(SharedPreferenceUtils::isUserLoggedIn));
        } finally {
            System.clearProperty(LoginManager.USER_PROPERTY);
        }
        assertEquals("Facebook", SharedPreferenceUtils.loadStringFromPreference("LOGIN_PROVIDE"));
        assertEquals("Fay Facebook", SharedPreferenceUtils.loadStringFromPreference("FULL_NAME"));
        assertTrue("the dialog closes", await(() -> page(activity) == null));
    }

    @Test
    public void facebookLoginWithAFailingServerSaysSo() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        Fragment login = menu(activity, 0);
        System.setProperty(LoginManager.USER_PROPERTY, "9001:Fay Facebook");
        HttpServer failing = pointAtFailingServer();
        try {
            // Both an HTTP error and a refused connection must show the same Facebook error
            // message.
            String error = activity.getString(R.string.facebook_login_error_message);
            tap(login, R.id.btn_facebook_login);
            assertEquals("an HTTP error", error, message(login.getFragmentManager()));
            // Stopping the failing server while the property still points at it turns the next
            // attempt into a connection failure.
            failing.stop(0);
            tap(login, R.id.btn_facebook_login);
            assertEquals("no connection", error, message(login.getFragmentManager()));
        } finally {
            System.clearProperty(LoginManager.USER_PROPERTY);
            System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
        }
        assertFalse(SharedPreferenceUtils.isUserLoggedIn());
    }

    @Test
    public void twitterLoginFromTheLibraryPanel() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        // Logged out, row 2 of the top list is the library, whose panel holds the Twitter button.
        tapMenuRow(activity, R.id.rv_main, 2);
        activity.findViewById(R.id.btn_twitter_login).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // The login starts OAuthActivity for a result; peeking first means the intent is taken
        // only once it exists.
        Intent authorise = await(() -> shadow.peekNextStartedActivityForResult() == null
                ? null : shadow.getNextStartedActivityForResult().intent);
        assertNotNull("the authorisation page opens", authorise);
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, authorise).setup().get();
        WebView web = (WebView) oauth.findViewById(R.id.web_view);
        // The user allows the app; the page sends the browser on to the callback address.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the callback address can be read from the Location header
        // instead of being loaded.
        connection.setInstanceFollowRedirects(false);
        String callback = connection.getHeaderField("Location");
        // The callback is handed to the WebView's client as a browser would hand it on, and
        // OAuthActivity must then finish with RESULT_OK.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());

        // Passing the OAuth result back to the main activity finishes the Twitter login.
        shadow.receiveResult(authorise, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
        assertTrue("logged in", await(SharedPreferenceUtils::isUserLoggedIn));
        assertEquals("Twitter", SharedPreferenceUtils.loadStringFromPreference("LOGIN_PROVIDE"));
        assertEquals("Tom Twitter", SharedPreferenceUtils.loadStringFromPreference("FULL_NAME"));
    }

    @Test
    public void logoutFromTheMenuForgetsTheUser() throws Exception {
        // Both the app's login flag and the Twitter flag in the default preferences are set, so
        // the logout has to clear both.
        SharedPreferenceUtils.storeBooleanInPreference("LOGIN_STATE", true);
        SharedPreferenceUtils.storeStringInPreference("FULL_NAME", "Jane Doe");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(TwitterConstants.PREFERENCE_TWITTER_IS_LOGGED_IN, true).commit();
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        assertEquals(activity.getString(R.string.logout_message_user), logOutThroughMenu(activity));
        assertFalse(SharedPreferenceUtils.isUserLoggedIn());
        // The default of true means the flag must be stored as false: a removed key would read as
        // true and fail here.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(TwitterConstants.PREFERENCE_TWITTER_IS_LOGGED_IN, true));
        assertTrue("the menu offers Login again", menu(activity, 0) instanceof LoginFragment);
    }

    @Test
    public void protectedIssueReadsOnlyWithTheRightPassword() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        // Row 1 of the top list opens Explore, whose covers list fills in from the server.
        tapMenuRow(activity, R.id.rv_main, 1);
        RecyclerView covers = await(() -> {
            RecyclerView list = activity.findViewById(R.id.rv_tab_magazines);
            return list != null && list.getAdapter().getItemCount() > 0 ? list : null;
        });
        // The covers list is laid out by hand 1000 wide, so position 1 has a view holder.
        covers.measure(0, 0);
        covers.layout(0, 0, 1000, 400);
        // The Popular tab: 1001, then Night Letters (1003, password "secret").
        covers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_cover).performClick();
        // The cover starts MagazineIssuesActivity with a Magazine parcelable, and that activity is
        // then built from the same intent.
        Intent issuesIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals("1003", ((Magazine) issuesIntent.getParcelableExtra("MAGAZINE")).getId());
        MagazineIssuesActivity issues = Robolectric.buildActivity(MagazineIssuesActivity.class, issuesIntent).setup().get();
        // Read is awaited until it is shown, since the issues screen loads its data first.
        View read = await(() -> issues.findViewById(R.id.btn_read) != null
                && issues.findViewById(R.id.btn_read).isShown() ? issues.findViewById(R.id.btn_read) : null);
        read.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A protected issue opens the password page in the "settings" holder instead of the
        // reader.
        Fragment holder = issues.getSupportFragmentManager().findFragmentByTag("settings");
        assertNotNull("the password page opens", holder);
        Fragment password = holder.getChildFragmentManager().findFragmentByTag("dialog_content");
        assertTrue(password instanceof MagazinesPasswordFragment);
        assertHintShownOnce(password, R.id.layout_password);
        type(password, R.id.et_password, "guess");
        tap(password, R.id.btn_access);
        assertEquals(issues.getString(R.string.password_protected_fail), message(password.getFragmentManager()));
        // A wrong password starts no activity.
        assertNull(shadowOf(issues).getNextStartedActivity());

        type(password, R.id.et_password, "secret");
        tap(password, R.id.btn_access);
        Intent reader = await(() -> shadowOf(issues).getNextStartedActivity());
        assertNotNull("the reader opens", reader);
        assertEquals(MagazineViewerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("1003", reader.getStringExtra("MAGAZINE_ID"));
        // Access is remembered per issue id.
        assertTrue(SharedPreferenceUtils.wasMagazineAccessed("1003"));
    }

    @Test
    public void passwordPageRecreatedStillTakesTheRightPassword() throws Exception {
        // The page is opened in AccountValidationTest.Host with a no-op listener and the protected
        // issue's id.
        ActivityController<AccountValidationTest.Host> host = Robolectric.buildActivity(AccountValidationTest.Host.class).setup();
        open(host.get(), MagazinesPasswordFragment.newFragment(() -> { }, "1003"));
        // After recreate, the page is looked up again in the new activity instance, so the old
        // fragment is not used.
        host.recreate(); // a rotation: the page comes back without its listener
        shadowOf(Looper.getMainLooper()).idle();
        Fragment password = page(host.get());
        type(password, R.id.et_password, "secret");
        tap(password, R.id.btn_access);
        // With its listener gone, the page must still store access for the issue.
        assertTrue("access is stored", await(() -> SharedPreferenceUtils.wasMagazineAccessed("1003")));
    }

    @Test
    public void pagesClosedWithARequestPendingStayQuiet() throws Exception {
        // Each page is closed right after its request is sent, before any reply can arrive.
        AccountValidationTest.Host host = Robolectric.buildActivity(AccountValidationTest.Host.class).setup().get();
        Fragment forgot = open(host, ForgotPasswordFragment.newFragment());
        type(forgot, R.id.et_account, "jane@example.com");
        forgot.getView().findViewById(R.id.btn_submit).performClick();
        host.removeDialogFragment();
        Fragment password = open(host, MagazinesPasswordFragment.newFragment(() -> { }, "1003"));
        type(password, R.id.et_password, "secret");
        password.getView().findViewById(R.id.btn_access).performClick();
        host.removeDialogFragment();
        // Twenty rounds of real sleep and idling give the replies about a second to come back.
        for (int i = 0; i < 20; i++) { // the cancelled calls report back
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A closed page may show neither the forgot-password toast nor store the issue access.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(SharedPreferenceUtils.wasMagazineAccessed("1003"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPage() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        // Logged out, row 3 of the account list is About.
        Fragment about = menu(activity, 3);
        assertTrue(about instanceof AboutFragment);
        String version = ((TextView) about.getView().findViewById(R.id.tv_version)).getText().toString();
        assertTrue(version, version.contains(BuildConfig.VERSION_NAME));

        tap(about, R.id.tv_terms);
        Fragment privacy = await(() -> page(activity) instanceof PrivacyPolicyFragment ? page(activity) : null);
        WebView web = webView(privacy);
        // The privacy page is loaded with loadDataWithBaseURL, so its HTML is read from the shadow
        // rather than from a URL.
        String html = await(() -> shadowOf(web).getLastLoadDataWithBaseURL() == null
                ? null : shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue("the publisher's page", html.contains("We do not sell your data"));
        assertTrue("with the app's style", html.contains("name='viewport'"));
        // The style goes in whole just before </head>, after the page's own title.
        assertTrue(html, html.contains("<title>Privacy policy</title><meta ") && html.contains("</style></head><body>"));
    }

    @Test
    public void privacyPageOfflineShowsTheAppsCopy() throws Exception {
        FragmentChangeActivity activity = (FragmentChangeActivity) StartTest.launch();
        Fragment about = menu(activity, 3);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the page loads the HTML bundled in the app's assets, and the
        // last check confirms that file exists.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(about, R.id.tv_terms);
        Fragment privacy = await(() -> page(activity) instanceof PrivacyPolicyFragment ? page(activity) : null);
        assertEquals("file:///android_asset/terms_service.html", shadowOf(webView(privacy)).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("terms_service.html"));
    }

    /** The field's hint, set by the page, shows once: its TextInputLayout shows no second one as its label. */
    private static void assertHintShownOnce(Fragment page, int layoutId) {
        assertTrue(TextUtils.isEmpty(((TextInputLayout) page.getView().findViewById(layoutId)).getHint()));
    }

    private static WebView webView(Fragment page) {
        // Only the direct children of layout_container are searched; finding no WebView there
        // fails the test.
        ViewGroup container = (ViewGroup) page.getView().findViewById(R.id.layout_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
        }
        throw new AssertionError("no web view on the privacy page");
    }
}
