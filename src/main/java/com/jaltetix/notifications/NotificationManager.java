package com.jaltetix.notifications;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.notifications.firebase.FirebaseMessagingService;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles push messages while the main screen runs: each one becomes a system notification whose
 * tap brings the main screen to the front with the message's data as extras, so that a message
 * with an "issueID" opens that issue. On creation it makes sure the publisher has the push token.
 */
public class NotificationManager implements FirebaseMessagingService.OnNotificationReceivedListener {

    private static final String CHANNEL_ID = "jaltetix_messages";
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private Context mContext;

    public NotificationManager(Context activity) {
        mContext = activity;
        NotificationSettingsManager.getInstance().sendToken(false);
    }

    @Override
    public void onNotificationReceived(RemoteMessage message) {
        if (mContext != null) {
            showNotification(mContext, message);
        }
    }

    public void destroy() {
        mContext = null;
    }

    /**
     * Shows a message as a system notification; a tap opens (or brings back) the main screen with
     * the message's data as extras.
     */
    public static void showNotification(Context context, RemoteMessage message) {
        Context appContext = context.getApplicationContext();
        int id = sNextId.getAndIncrement();

        Intent intent = new Intent(appContext, FragmentChangeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = appContext.getString(R.string.app_name);
        String body = null;
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null) {
                title = message.getNotification().getTitle();
            }
            body = message.getNotification().getBody();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager systemManager =
                    (android.app.NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            systemManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManagerCompat.from(appContext).notify(id, builder.build());
    }
}
