/*
 * Drives the side menu of the launched main activity through Robolectric. tap opens the sliding
 * menu, clicks one row of the top list (rv_main) or the bottom list (rv_settings), and returns the
 * simple class name of what appeared. It closes any dialog it finds, so the next tap starts from
 * the same state. Preferences stored before StartTest.launch choose the logged-out, logged-in or
 * guest state, and each state has its own row order.
 */
package com.jaltetix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.jaltetix.PublisherTestBase;
import com.jaltetix.R;
import com.jaltetix.StartTest;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.datastorage.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The side menu: each row of both lists opens its content or page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class NavigationMenuFragmentTest extends PublisherTestBase {

    /**
     * One idle pass runs the messages queued now; work run in that pass (a fragment transaction, a
     * click handler) can queue more, so three passes let such chains settle.
     */
    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RecyclerView list(FragmentActivity activity, int id) {
        Fragment menu = activity.getSupportFragmentManager().findFragmentByTag("navigation_menu");
        RecyclerView list = menu.getView().findViewById(id);
        // The list is measured unconstrained and laid out by hand at the configured 360dp width
        // with a tall height, so every row gets a view holder; without a layout,
        // findViewHolderForAdapterPosition has no holders to return.
        list.measure(0, 0);
        list.layout(0, 0, 360, 2000);
        return list;
    }

    /** Opens the side menu, taps a row of a list and returns what the tap opened. */
    private static String tap(FragmentActivity activity, int listId, int row) throws Exception {
        ((FragmentChangeActivity) activity).getSlidingMenu().showMenu();
        idle();
        RecyclerView list = list(activity, listId);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        // Account pages open inside a holder tagged "settings" whose child manager keeps the page
        // under "dialog_content". The page is looked up before removeDialogFragment, and the
        // removal is idled so the next tap finds no leftover holder.
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("settings");
        if (settings != null) {
            Fragment page = settings.getChildFragmentManager().findFragmentByTag("dialog_content");
            ((FragmentChangeActivity) activity).removeDialogFragment();
            idle();
            return page.getClass().getSimpleName();
        }
        // A row can also show a standalone DialogFragment, such as the MessageDialogFragment
        // prompt; dismissing it keeps the activity ready for the next tap.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof android.support.v4.app.DialogFragment) {
                ((android.support.v4.app.DialogFragment) f).dismiss();
                return f.getClass().getSimpleName();
            }
        }
        // When neither kind of dialog is up, the row replaced the main content fragment, which is
        // tagged "content".
        return activity.getSupportFragmentManager().findFragmentByTag("content").getClass().getSimpleName();
    }

    @Test
    public void topRowsSwitchTheContent() throws Exception {
        FragmentActivity activity = StartTest.launch();
        assertEquals("ExploreFragment", tap(activity, R.id.rv_main, 1));
        assertEquals("MyLibraryFragment", tap(activity, R.id.rv_main, 2));
        // Row 0 is tapped last, after two other pages, so switching back to the featured covers is
        // covered as well.
        assertEquals("FeaturedCoverFragment", tap(activity, R.id.rv_main, 0));
    }

    @Test
    public void topRowsFollowTheHeaderWhenLoggedIn() throws Exception {
        // With LOGIN_STATE and FULL_NAME stored before launch, the menu shows a logged-in header
        // that takes a top row: Explore moves from row 1 to row 2 and the featured covers from row
        // 0 to row 1.
        SharedPreferenceUtils.storeBooleanInPreference("LOGIN_STATE", true);
        SharedPreferenceUtils.storeStringInPreference("FULL_NAME", "Jane Doe");
        FragmentActivity activity = StartTest.launch();
        assertEquals("ExploreFragment", tap(activity, R.id.rv_main, 2));
        assertEquals("FeaturedCoverFragment", tap(activity, R.id.rv_main, 1));
    }

    @Test
    public void bottomRowsOpenTheirPagesLoggedOut() throws Exception {
        FragmentActivity activity = StartTest.launch();
        // Logged out, the account list has exactly four rows, and each one opens a page in the
        // "settings" holder.
        assertEquals(4, list(activity, R.id.rv_settings).getAdapter().getItemCount());
        assertEquals("LoginFragment", tap(activity, R.id.rv_settings, 0));
        assertEquals("CreateAccountFragment", tap(activity, R.id.rv_settings, 1));
        assertEquals("NotificationSettingsFragment", tap(activity, R.id.rv_settings, 2));
        assertEquals("AboutFragment", tap(activity, R.id.rv_settings, 3));
    }

    @Test
    public void bottomRowsOpenTheirPagesLoggedIn() throws Exception {
        SharedPreferenceUtils.storeBooleanInPreference("LOGIN_STATE", true);
        FragmentActivity activity = StartTest.launch();
        // Logged in, row 0 becomes password change and row 3 shows a MessageDialogFragment prompt
        // instead of a page; About moves to row 2.
        assertEquals("ChangePasswordFragment", tap(activity, R.id.rv_settings, 0));
        assertEquals("AboutFragment", tap(activity, R.id.rv_settings, 2));
        assertEquals("MessageDialogFragment", tap(activity, R.id.rv_settings, 3));
    }

    @Test
    public void bottomRowsOpenTheirPagesAsGuest() throws Exception {
        // With a stored guest, sign-up takes row 0 and notification settings row 1. The last check
        // shows that dismissing the row 3 prompt without choosing either button leaves the guest
        // stored.
        SharedPreferenceUtils.putExistsGuestUser(true);
        FragmentActivity activity = StartTest.launch();
        assertEquals("CreateAccountFragment", tap(activity, R.id.rv_settings, 0));
        assertEquals("NotificationSettingsFragment", tap(activity, R.id.rv_settings, 1));
        assertEquals("MessageDialogFragment", tap(activity, R.id.rv_settings, 3));
        assertTrue(SharedPreferenceUtils.isExistsGuestUser());
    }
}
