/*
 * Drives the login and create-account pages inside a bare Robolectric activity. Each test opens a
 * page through the host's addDialogFragment, types into EditText fields by id, clicks submit, and
 * reads the text of the MessageDialogFragment that appears. All helpers share the host built
 * before each test. They depend on the main looper being idled after every open and click, so that
 * fragment transactions and the dialog have run. Each submit dismisses its dialog so the next
 * submit finds a fresh one under the same tag.
 */
package com.jaltetix.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.jaltetix.R;
import com.jaltetix.activity.ParentSupportDialogActivity;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.dialog.MessageDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The checks of the login and create-account pages: the first failing field gives
 * its message, in the pages' order, before anything is sent; and the login page's message when
 * the Facebook sign-in fails.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountValidationTest {

    /** A plain host of dialog pages: just the dialog frame. */
    public static class Host extends ParentSupportDialogActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // setTheme has to come before super.onCreate, because the theme is applied when the
            // activity first sets up its window and views.
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The frame gets the id dialog_frame so that a container with that id exists for the
            // dialog pages this activity adds.
            frame.setId(R.id.dialog_frame);
            setContentView(frame);
        }
    }

    private Host mHost;

    @Before
    public void setUp() {
        // A new host per test, built through create, start and resume, so no dialog or typed text
        // carries over from one test to the next.
        mHost = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Adds the page with the given direction on the back stack, then finds it as the child tagged
     * dialog_content of the fragment tagged settings; if either tag is absent, the lookups fail
     * with a NullPointerException.
     */
    private Fragment open(Fragment page, int direction) {
        mHost.addDialogFragment(page, direction, true);
        // Idling runs the posted fragment transaction; without it both tag lookups would find
        // nothing.
        idle();
        Fragment holder = mHost.getSupportFragmentManager().findFragmentByTag("settings");
        return holder.getChildFragmentManager().findFragmentByTag("dialog_content");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    /** Submits the page and returns the message its dialog shows. */
    private static String submit(Fragment page) {
        page.getView().findViewById(R.id.btn_submit).performClick();
        idle();
        // The dialog is looked up in the page's own fragment manager under MessageDialogFragment's
        // tag, the same place open found the page.
        DialogFragment dialog = (DialogFragment) page.getFragmentManager()
                .findFragmentByTag(MessageDialogFragment.TAG);
        assertNotNull("a message dialog shows", dialog);
        String message = ((TextView) dialog.getDialog().findViewById(R.id.tv_description)).getText().toString();
        // Dismissing and idling removes this dialog, so the next submit cannot read a stale
        // message.
        dialog.dismiss();
        idle();
        return message;
    }

    private String text(int id) {
        return mHost.getString(id);
    }

    @Test
    public void loginShowsFirstFailingFieldMessage() {
        Fragment login = open(LoginFragment.newFragment(), 1);
        assertEquals(text(R.string.required_message_email), submit(login));

        // Whitespace alone counts as empty: the expected message is the required one, not the
        // invalid one.
        type(login, R.id.et_account, "   ");
        assertEquals(text(R.string.required_message_email), submit(login));

        type(login, R.id.et_account, "reader@example");
        type(login, R.id.et_password, "secret");
        assertEquals(text(R.string.invalid_message_email), submit(login));

        type(login, R.id.et_account, "reader@example.com");
        // Once the address is valid, the password is checked next, and an empty one gives the
        // required message.
        type(login, R.id.et_password, "");
        assertEquals(text(R.string.required_message_password), submit(login));
    }

    @Test
    public void loginShowsTheFacebookErrorWhenNoUserSignsIn() {
        Fragment login = open(LoginFragment.newFragment(), 1);
        // With this property cleared no user signs in, which is the failing Facebook case the test
        // needs.
        System.clearProperty(LoginManager.USER_PROPERTY);
        login.getView().findViewById(R.id.btn_facebook_login).performClick();
        // The page shows its message a moment after the sign-in fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        DialogFragment dialog = (DialogFragment) login.getFragmentManager()
                .findFragmentByTag(MessageDialogFragment.TAG);
        assertNotNull("a message dialog shows", dialog);
        assertEquals(text(R.string.facebook_login_error_message),
                ((TextView) dialog.getDialog().findViewById(R.id.tv_description)).getText().toString());
        // A failed Facebook sign-in must not leave the app marked as logged in.
        assertFalse(SharedPreferenceUtils.isUserLoggedIn());
    }

    @Test
    public void createAccountShowsFirstFailingFieldMessage() {
        Fragment page = open(CreateAccountFragment.newFragment(), 2);
        // The address is invalid, yet the expected message is the one for the missing name, which
        // shows the name is checked first.
        type(page, R.id.et_account, "not an address");
        assertEquals("the name comes first", text(R.string.required_message_name), submit(page));

        type(page, R.id.et_fullName, "Ann Reader");
        assertEquals(text(R.string.invalid_message_email), submit(page));

        type(page, R.id.et_account, "ann@example.com");
        assertEquals(text(R.string.required_message_password), submit(page));

        type(page, R.id.et_new_password, "secret");
        // The two passwords differ only in case, and that still counts as a mismatch.
        type(page, R.id.et_retype_new_password, "Secret");
        assertEquals(text(R.string.mismatch_message_password), submit(page));

        type(page, R.id.et_retype_new_password, "secret");
        // With every text field passing, tos_message is the last message expected, so that check
        // comes after the password match.
        assertEquals(text(R.string.tos_message), submit(page));
    }
}
