/*
 * Shows a no-connection screen that fills the window on phones and is a sized box on tablets, with
 * a retry button and a close icon in a toolbar. onCreateDialog inflates the layout into the view
 * field, builds the dialog, then sizes it and sets up the toolbar; both steps rely on those fields
 * being set first. Both actions dismiss the dialog and then tell the optional listener whether the
 * user chose retry or close.
 */
package com.jaltetix.fragment.dialog;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

public class NoConnectionDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = NoConnectionDialog.class.getCanonicalName();
    /**
     * Set only through newFragment and not saved in instance state.
     */
    private OnReTryConnectionListener onReTryConnectionListener;
    private Dialog dialog;

    private View view;

    public static NoConnectionDialog newFragment(@Nullable OnReTryConnectionListener listener) {
        NoConnectionDialog fr = new NoConnectionDialog();
        fr.addReTryConnectionListener(listener);
        return fr;
    }

    public static NoConnectionDialog newFragment() {
        return newFragment(null);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.no_network_layout, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button btnReTry = (Button) view.findViewById(R.id.btn_retry);
        btnReTry.setOnClickListener(this);
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color1)));
        setDialogSizes();
        setupToolbar();
        // Touches outside the window do not close it; retry or the close icon are the paths that
        // notify the listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void addReTryConnectionListener(OnReTryConnectionListener listener) {
        onReTryConnectionListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Only the retry button is handled; other ids do nothing.
        switch (view.getId()) {
            case R.id.btn_retry:
                retry();
                break;
        }
    }

    /**
     * Dismisses before onReTry, so the listener may show a new dialog without this one still open.
     */
    private void retry() {
        dismiss();
        if (onReTryConnectionListener != null)
            onReTryConnectionListener.onReTry();
    }

    private void setupToolbar() {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar);
        toolBar.setNavigationIcon(DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_close));

        toolBar.setNavigationOnClickListener(this::dismissAction);
    }

    final void dismissAction(View v) {
        dismiss();
        if (onReTryConnectionListener != null) {
            onReTryConnectionListener.onDismiss();
        }
    }

    /**
     * Tablet height is width plus 30 px, e.g. a 1000 px portrait display gives 650 by 680, and in
     * landscape 1000 px gives 500 by 530.
     */
    private void setDialogSizes() {
        if (DeviceMetricsUtils.isTablet()) {
            int width;
            if (JaltetixApplication.getPageOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                width = (int) (DeviceMetricsUtils.getDisplayWidth() * 0.65f);
            } else {
                width = (int) (DeviceMetricsUtils.getDisplayWidth() * 0.5f);

            }
            dialog.getWindow().setLayout(width, width + 30);
        } else {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
