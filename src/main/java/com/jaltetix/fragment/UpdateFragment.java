/*
 * Shows an app-update dialog whose behaviour depends on the type string passed to newFragment. The
 * update button opens the store listing for a fixed package id. Only the "available" type gets a
 * toolbar close icon. Closing through that icon and pressing back both store a time three days
 * ahead under a preference key.
 */
package com.jaltetix.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaltetix.R;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.settings.DialogParentFragment;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.IntentUtils;

/**
 * A dialog asking the user to update the app from the Play Store.
  */

public class UpdateFragment extends DialogParentFragment implements View.OnClickListener, IActivityCallbacks {

    public static final String ARG_UPDATE_DIALOG_TYPE = "update_dialog_type";

    private final int DAY_COUNT = 3;
    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int before it is widened to
     * long.
     */
    private final long UPDATE_INTERVAL = DAY_COUNT * 24 * 60 * 60 * 1000;

    private String mUpdateDialogType;

    public static UpdateFragment newFragment(String updateState){
        UpdateFragment fragment = new UpdateFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_UPDATE_DIALOG_TYPE, updateState);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the arguments must be set, as newFragment does, and the type must not be
        // null, because it is later compared with equals.
        mUpdateDialogType = getArguments().getString(ARG_UPDATE_DIALOG_TYPE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button btnUpdate = (Button) view.findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(this);

        // Any type other than "available" leaves the toolbar without a close icon.
        if (isUpdateAvailable()) {
            setupToolbar();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                IntentUtils.launchInPlayStore(getContext(), "com.jaltetix.coloursmagazine");
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Stores the next display time on every back press, then returns true only for the
        // "available" type.
        storeUpdateDisplayTime();
        return isUpdateAvailable();
    }

    @Override
    public boolean onDelegateActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are not handled here.
        return false;
    }

    /**
     * This setup toolbar only called when update is available.
     */
    private void setupToolbar() {
        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.toolbar);
        Drawable drawable = DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_close);
        toolBar.setNavigationIcon(drawable);
        // Closing through the icon also stores the next display time before the dialog is
        // dismissed.
        toolBar.setNavigationOnClickListener(v -> {
            storeUpdateDisplayTime();
            closeDialog();
        });
    }

    private boolean isUpdateAvailable() {
        return mUpdateDialogType.equals("available");
    }

    private void storeUpdateDisplayTime() {
        // For example, a dialog dismissed now stores the current time plus 259,200,000 ms.
        long futureUpdateTime = System.currentTimeMillis() + UPDATE_INTERVAL;
        SharedPreferenceUtils.storeLongInPreference("UPDATE_DISPLAY_TIME", futureUpdateTime);
    }
}
