/*
 * Lets the user switch the notification toggles and keeps the publisher informed. The adapter
 * starts from the toggles stored in shared preferences and reports the whole array on each change.
 * onSettingsChanged stores the array first, then sends it only when a push token exists and the
 * device is connected. Each request is added to the inherited mCalls, and its outcome is only
 * logged.
 */
package com.jaltetix.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltetix.R;
import com.jaltetix.adapter.NotificationSettingsAdapter;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The notification settings page: a toggle each for new issues, subscription expiry and app
 * updates. A change is stored at once and, with a push token and a connection, sent to the
 * publisher.
 */
public class NotificationSettingsFragment extends DialogParentFragment {

    public static NotificationSettingsFragment newFragment() {
        return new NotificationSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar);
        toolBar.setNavigationIcon(DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_close));
        toolBar.setNavigationOnClickListener(v -> closeDialog());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_notification_settings);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets this::onSettingsChanged and reports the full toggle array, not only the
        // toggle that changed.
        recyclerView.setAdapter(new NotificationSettingsAdapter(getContext(),
                SharedPreferenceUtils.getNotificationSettingsParams(), this::onSettingsChanged));
    }

    private void onSettingsChanged(boolean[] settings) {
        // Storing before the checks keeps the choice on the device even when nothing is sent.
        SharedPreferenceUtils.putNotificationsSettingsParams(settings);
        String token = SharedPreferenceUtils.getNotificationToken();
        // The server request carries the push token, so without a token it is skipped.
        if (TextUtils.isEmpty(token)) {
            LogUtils.i("NotificationSettingsFragment: no push token yet, settings kept on the device");
            return;
        }
        if (!NetworkUtils.isConnected()) {
            LogUtils.i("NotificationSettingsFragment: offline, settings kept on the device");
            return;
        }
        // The array needs at least three entries, or indexing throws; they are sent in index order
        // together with the token.
        Call<?> call = new RemoteApiManager().sendNotificationSettings(settings[0], settings[1], settings[2], token);
        send(call);
    }

    private <T> void send(Call<T> call) {
        // The call goes into the inherited mCalls list before it is enqueued.
        mCalls.add(call);
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Any HTTP status, errors included, lands here and is only logged; nothing is
                // retried or rolled back here.
                LogUtils.i("NotificationSettingsFragment: settings sent, HTTP " + response.code());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                LogUtils.e("NotificationSettingsFragment: settings not sent: " + t.getMessage());
            }
        });
    }
}
