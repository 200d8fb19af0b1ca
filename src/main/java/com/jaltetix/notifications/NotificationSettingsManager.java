package com.jaltetix.notifications;

import android.text.TextUtils;

import com.jaltetix.data.accountSettings.NotificationToken;
import com.jaltetix.data.accountSettings.NotificationsSettings;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers the device's push token with the publisher (once for each token, or again when forced,
 * e.g. after a login changed the account) and sends the stored notification settings with it.
 */
public final class NotificationSettingsManager {

    /** The token that the publisher last accepted. */
    private static final String KEY_SENT_TOKEN = "sent_notification_token";

    private static NotificationSettingsManager sInstance;

    private final RemoteApiManager mRemoteApiManager = new RemoteApiManager();

    private NotificationSettingsManager() {
    }

    public static synchronized NotificationSettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationSettingsManager();
        }
        return sInstance;
    }

    /**
     * Sends the stored push token, then the notification settings, to the publisher.
     *
     * @param force send even when the publisher already has this token
     */
    public void sendToken(boolean force) {
        final String token = SharedPreferenceUtils.getNotificationToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (!force && token.equals(SharedPreferenceUtils.loadStringFromPreference(KEY_SENT_TOKEN))) {
            return;
        }
        mRemoteApiManager.sendNotificationToken(token).enqueue(new Callback<NotificationToken>() {
            @Override
            public void onResponse(Call<NotificationToken> call, Response<NotificationToken> response) {
                if (response.isSuccessful()) {
                    SharedPreferenceUtils.storeStringInPreference(KEY_SENT_TOKEN, token);
                    sendSettings();
                } else {
                    LogUtils.e("Push token not accepted: HTTP " + response.code());
                }
            }

            @Override
            public void onFailure(Call<NotificationToken> call, Throwable t) {
                LogUtils.e("Push token not sent: " + t.getMessage());
            }
        });
    }

    /**
     * Sends the stored notification settings (new issue, subscription expiry, app update) with the
     * push token; nothing without a token.
     */
    public void sendSettings() {
        String token = SharedPreferenceUtils.getNotificationToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        boolean[] settings = SharedPreferenceUtils.getNotificationSettingsParams();
        mRemoteApiManager.sendNotificationSettings(settings[0], settings[1], settings[2], token)
                .enqueue(new Callback<NotificationsSettings>() {
                    @Override
                    public void onResponse(Call<NotificationsSettings> call, Response<NotificationsSettings> response) {
                        if (!response.isSuccessful()) {
                            LogUtils.e("Notification settings not accepted: HTTP " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<NotificationsSettings> call, Throwable t) {
                        LogUtils.e("Notification settings not sent: " + t.getMessage());
                    }
                });
    }
}
