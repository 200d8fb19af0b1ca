/*
 * Fills every field of the create-account page with an address the publisher already holds,
 * submits it, and waits for the server's answer to appear in a MessageDialogFragment. The request
 * leaves the main thread, so the test polls the looper with real sleeps instead of idling once. It
 * then checks that the dialog carries the server's text and that the progress view exists but is
 * hidden again.
 */
package com.jaltetix.fragment.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltetix.PublisherTestBase;
import com.jaltetix.R;
import com.jaltetix.fragment.dialog.MessageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Create account, its error path: the publisher refuses an address that is already
 * registered; the page shows the publisher's message and takes input again.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends PublisherTestBase {

    @Test
    public void takenAddressShowsServerMessageAndFreesThePage() throws Exception {
        // Reuses AccountValidationTest's bare host, so the page sits under the same settings and
        // dialog_content fragments.
        AccountValidationTest.Host host = Robolectric.buildActivity(AccountValidationTest.Host.class).setup().get();
        host.addDialogFragment(CreateAccountFragment.newFragment(), 2, true);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = host.getSupportFragmentManager().findFragmentByTag("settings")
                .getChildFragmentManager().findFragmentByTag("dialog_content");
        ((EditText) page.getView().findViewById(R.id.et_fullName)).setText("Jane Again");
        ((EditText) page.getView().findViewById(R.id.et_account)).setText("jane@example.com");
        ((EditText) page.getView().findViewById(R.id.et_new_password)).setText("another1");
        ((EditText) page.getView().findViewById(R.id.et_retype_new_password)).setText("another1");
        ((CheckBox) page.getView().findViewById(R.id.checkbox_notification)).setChecked(true);
        // The checkbox is ticked above so that no local check stops the submit before the request
        // goes out.
        page.getView().findViewById(R.id.btn_submit).performClick();

        DialogFragment dialog = null;
        // Up to 100 rounds, each a 50 ms real sleep plus 50 ms of looper time, give the background
        // request about 5 s to return and post its result.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            dialog = (DialogFragment) page.getFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
        }
        assertNotNull("the publisher's answer shows", dialog);
        String message = ((TextView) dialog.getDialog().findViewById(R.id.tv_description)).getText().toString();
        // Only a substring is checked, so the dialog may wrap the publisher's words in other text.
        assertTrue(message, message.contains("already registered"));

        TextView progressText = (TextView) page.getView().findViewById(R.id.progress_textView);
        assertNotNull("the request showed the progress", progressText);
        // isShown is false when the view or any ancestor is not visible, so the progress must have
        // been hidden once the answer came.
        assertFalse("the progress no longer covers the page", progressText.isShown());
    }
}
