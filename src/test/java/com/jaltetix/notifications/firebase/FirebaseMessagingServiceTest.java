/*
 * Tests FirebaseMessagingService's choice of where a push goes. deliver() starts the service with
 * a messaging-event intent whose extras form the message data. If a listener is registered, the
 * message is handed to it and no notification is posted. Otherwise a notification is posted whose
 * content intent opens FragmentChangeActivity with the issue id. The static listener is cleared
 * both before and after each test, so every test starts and ends without one.
 */
package com.jaltetix.notifications.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.jaltetix.activity.FragmentChangeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Push messages: while the main screen's listener is registered a message goes to
 * it; otherwise it becomes a notification whose tap opens the main screen with the issue id.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    @Before
    @After
    public void noListener() {
        FirebaseMessagingService.removeNotificationReceiveListener();
    }

    private static void deliver(String issueId) {
        // The "issueID" extra is what the service copies into the notification's tap intent and
        // into the RemoteMessage data. The body extra gives the notification its text.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("issueID", issueId)
                .putExtra("gcm.notification.body", "A new issue is out");
        Robolectric.buildService(FirebaseMessagingService.class, message).create().startCommand(0, 1);
        // Idling runs work the service posted to the main thread, so the notification or listener
        // call is done before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> shown() {
        // The shadow NotificationManager records every posted notification, which is what shown()
        // returns.
        android.app.NotificationManager manager = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void messageWithIssueIdBecomesNotificationOpeningTheMainScreenWithThatIssue() {
        deliver("1001");
        assertEquals(1, shown().size());
        // The content intent is a PendingIntent, and its shadow returns the Intent it wraps, which
        // is the intent a tap would start.
        Intent tap = shadowOf(shown().get(0).contentIntent).getSavedIntent();
        assertEquals(FragmentChangeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1001", tap.getStringExtra("issueID"));
    }

    @Test
    public void messageWhileTheMainScreenRunsGoesToItsListener() {
        List<RemoteMessage> received = new ArrayList<>();
        // Registering received::add routes the message to the list. The empty shown() afterwards
        // proves the listener path replaces the notification rather than adding to it.
        FirebaseMessagingService.setOnNotificationReceivedListener(received::add);
        deliver("1002");
        assertEquals(1, received.size());
        assertEquals("1002", received.get(0).getData().get("issueID"));
        assertTrue(shown().isEmpty());
    }
}
