/*
 * Runs the app's notification flows end to end against the PublisherServer from PublisherTestBase
 * and a FirebaseMessagingService started directly with intents. push() feeds the service a new
 * token or a message. launch() starts the launcher activity the way a notification tap does.
 * held() reads back by reflection what the server recorded for a token. Helpers for side-menu
 * rows, dialogs and started activities drive the UI. The static message listener is cleared after
 * each test so it cannot route a later test's push.
 */
package com.jaltetix.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaltetix.PublisherTestBase;
import com.jaltetix.R;
import com.jaltetix.StartTest;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.fragment.NavigationMenuFragment;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.fragment.settings.NotificationSettingsFragment;
import com.jaltetix.notifications.firebase.FirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import stubs.publisher.PublisherServer;

/**
 * Notifications against the publisher stand-in and the messaging stand-in: the push
 * token and settings the publisher holds, the settings page from the side menu, a notification's
 * issue opened at start or while running, and a push that arrives while the app runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class NotificationJobsTest extends PublisherTestBase {

    @After
    public void noListener() {
        // The listener lives on the service class, so it would outlive the activity that
        // registered it without this reset.
        FirebaseMessagingService.removeNotificationReceiveListener();
    }

    /** The notification settings the publisher stand-in holds for a push token (null: unknown token). */
    @SuppressWarnings("unchecked")
    private static String held(String token) throws Exception {
        // Reflection reads the server's private per-token settings map. The values are joined with
        // commas, so all three flags on read as "1,1,1", and a token the server never received
        // reads as null.
        Field settings = PublisherServer.class.getDeclaredField("mNotificationSettings");
        settings.setAccessible(true);
        Map<String, String> held = ((Map<String, Map<String, String>>) settings.get(sServer)).get(token);
        return held == null ? null : String.join(",", held.values());
    }

    /** Starts the launcher as a tap on a notification does: with the message's data as extras. */
    private static ActivityController<FragmentChangeActivity> launch(String issueId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The ACTION_MAIN and CATEGORY_LAUNCHER intent plus the optional "issueID" extra mirrors
        // what a notification tap delivers. setup() runs the activity through create, start and
        // resume, and StartTest.settle() then lets its server requests and callbacks finish.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, FragmentChangeActivity.class);
        if (issueId != null) {
            intent.putExtra("issueID", issueId);
        }
        ActivityController<FragmentChangeActivity> controller =
                Robolectric.buildActivity(FragmentChangeActivity.class, intent).setup();
        StartTest.settle();
        return controller;
    }

    private static void push(String action, String key, String value) {
        // The intent's action selects token or message handling. startCommand(0, 1) passes no
        // flags and start id 1, and idling the main looper runs whatever the service posted.
        Robolectric.buildService(FirebaseMessagingService.class, new Intent(action).putExtra(key, value))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String openedIssue(FragmentActivity home) {
        // getNextStartedActivity() takes the intent off the shadow's queue, so each started reader
        // can be checked only once.
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(MagazineViewerActivity.class.getName(), reader.getComponent().getClassName());
        return reader.getStringExtra("MAGAZINE_ID");
    }

    private static View dialogView(FragmentActivity activity, String tag) {
        // The decor view of the dialog's window is returned so that findViewById reaches the
        // buttons and texts inside the dialog.
        return ((MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag))
                .getDialog().getWindow().getDecorView();
    }

    @Test
    public void pushTokenIsStoredAndSentWithTheSettings() throws Exception {
        // the user turned app-update messages off before the device had a token
        SharedPreferenceUtils.putNotificationsSettingsParams(new boolean[]{true, true, false});
        // The token arrives before any activity exists. The settings stored earlier (third flag
        // off) are sent together with it on launch, which is why the server holds "1,1,0".
        push(FirebaseMessagingService.ACTION_NEW_TOKEN, FirebaseMessagingService.EXTRA_TOKEN, "token-1");
        launch(null);
        assertEquals("token-1", SharedPreferenceUtils.getNotificationToken());
        assertEquals("1,1,0", held("token-1"));
    }

    /** Opens the side menu and taps its bottom list's row (logged out: Login, Create account, Notification settings, About). */
    private static void tapSettingsRow(FragmentChangeActivity home, int row) {
        // The menu is opened and the looper idled so that the navigation fragment's view exists
        // before it is looked up by tag.
        home.getSlidingMenu().showMenu();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = home.getSupportFragmentManager().findFragmentByTag("navigation_menu")
                .getView().findViewById(R.id.rv_settings);
        // Measuring with zero specs (unspecified) and laying out 2000 pixels tall lets every row
        // get a view holder. Otherwise findViewHolderForAdapterPosition could return null for a
        // row outside the laid-out area.
        menu.measure(0, 0);
        menu.layout(0, 0, 360, 2000);
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsPageFromTheSideMenuStoresAndSendsEachToggle() throws Exception {
        SharedPreferenceUtils.putNotificationToken("token-2");
        FragmentChangeActivity home = launch(null).get();
        // With no settings stored, launch sends all three flags on for the stored token.
        assertEquals("1,1,1", held("token-2"));
        // with the app's notifications off in the system, the row leads to the system's page for them
        ShadowNotificationManager system = shadowOf(home.getSystemService(android.app.NotificationManager.class));
        // While notifications are disabled at system level, the settings row opens a dialog
        // instead of the page. That dialog is tagged with NavigationMenuFragment's canonical name,
        // and its second button starts the system's app notification settings for this package.
        system.setNotificationsEnabled(false);
        tapSettingsRow(home, 2);
        dialogView(home, NavigationMenuFragment.class.getCanonicalName()).findViewById(R.id.button_second).performClick();
        Intent systemPage = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.settings.Settings$AppNotificationSettingsActivity", systemPage.getComponent().getClassName());
        assertEquals(home.getPackageName(), systemPage.getStringExtra("app_package"));

        system.setNotificationsEnabled(true);
        tapSettingsRow(home, 2);
        // The settings screen hosts the notification page as a child fragment tagged
        // "dialog_content", so the lookup goes through the child fragment manager.
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("settings")
                .getChildFragmentManager().findFragmentByTag("dialog_content");
        assertTrue(page instanceof NotificationSettingsFragment);
        RecyclerView list = page.getView().findViewById(R.id.rv_notification_settings);
        // Exact specs of 360 by 640 make the RecyclerView bind its rows so they can be found by
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);
        assertEquals(4, list.getAdapter().getItemCount());
        // Adapter position 2 of the four rows is the subscription-expiry toggle, and tapping it
        // clears the second of the three stored flags, as the next asserts show.
        View expiry = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(home.getString(R.string.notification_subscription_expire),
                ((TextView) expiry.findViewById(R.id.tv_notification_title)).getText().toString());
        expiry.findViewById(R.id.toggle_button).performClick();
        StartTest.settle();
        assertArrayEquals(new boolean[]{true, false, true}, SharedPreferenceUtils.getNotificationSettingsParams());
        // One tap changes the local flags and also resends them for the token: "1,1,1" becomes
        // "1,0,1".
        assertEquals("1,0,1", held("token-2"));
    }

    @Test
    public void notificationOpensItsIssueAndAnUnknownIdShowsTheStatus() throws Exception {
        ActivityController<FragmentChangeActivity> home = launch("1002");
        assertEquals("1002", openedIssue(home.get()));

        // newIntent hands the extra to the already running activity, the path taken when a
        // notification is tapped while the app is open. Id "9999" gets the status text for a
        // magazine that does not exist.
        home.newIntent(new Intent(home.get(), FragmentChangeActivity.class).putExtra("issueID", "9999"));
        StartTest.settle();
        View status = dialogView(home.get(), MessageDialogFragment.TAG);
        assertEquals(home.get().getString(R.string.jcsip_status_magazine_doesnt_exist),
                ((TextView) status.findViewById(R.id.tv_description)).getText().toString());
    }

    /** A notification's issue whose request fails (the publisher out of reach) offers Retry, which opens it. */
    @Test
    public void aFailedRequestOffersRetryThatOpensTheIssue() throws Exception {
        ActivityController<FragmentChangeActivity> home;
        // The finally block restores the real base URL even if launch throws, so the Retry tap
        // below and later tests reach the server again.
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:1");
        try {
            home = launch("1002");
        } finally {
            System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
        }
        ((NoConnectionDialog) home.get().getSupportFragmentManager().findFragmentByTag(NoConnectionDialog.TAG))
                .getDialog().findViewById(R.id.btn_retry).performClick();
        StartTest.settle();
        assertEquals("1002", openedIssue(home.get()));
    }

    @Test
    public void pushWhileTheAppRunsBecomesANotificationThatOpensTheIssue() throws Exception {
        ActivityController<FragmentChangeActivity> home = launch(null);
        // Even with the activity running, the push is checked to appear as one system
        // notification.
        push(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "issueID", "1001");
        List<Notification> shown = shadowOf((android.app.NotificationManager) home.get()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());

        // The notification's saved content intent is delivered to the running activity, the same
        // as a user tapping it.
        home.newIntent(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        StartTest.settle();
        assertEquals("1001", openedIssue(home.get()));
    }
}
