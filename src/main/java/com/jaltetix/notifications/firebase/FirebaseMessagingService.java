package com.jaltetix.notifications.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.notifications.NotificationManager;
import com.jaltetix.notifications.NotificationSettingsManager;

/**
 * Receives push messages and the device's push token. A new token is stored and sent to the
 * publisher. A message goes to the registered listener while the app's main screen runs, and
 * otherwise becomes a system notification that opens the app (with the message's data, such as
 * "issueID", as extras).
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /** Told of every message while it is registered (on the main thread). */
    public interface OnNotificationReceivedListener {
        void onNotificationReceived(RemoteMessage message);
    }

    private static volatile OnNotificationReceivedListener sListener;

    public static void setOnNotificationReceivedListener(OnNotificationReceivedListener listener) {
        sListener = listener;
    }

    public static void removeNotificationReceiveListener() {
        sListener = null;
    }

    @Override
    public void onNewToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        SharedPreferenceUtils.putNotificationToken(token);
        NotificationSettingsManager.getInstance().sendToken(false);
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        final Context appContext = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            OnNotificationReceivedListener listener = sListener;
            if (listener != null) {
                listener.onNotificationReceived(message);
            } else {
                NotificationManager.showNotification(appContext, message);
            }
        });
    }
}
