package com.jaltetix.manager.apiconnectionmanager;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.UpdateFragment;
import com.jaltetix.interfaces.DialogActionListener;
import com.jaltetix.interfaces.DialogFragmentListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The base of the app's Retrofit callbacks. It knows the screen that made the request (a host
 * activity, or a page inside a dialog), tells subclasses through {@link #isAllowed()} whether that
 * screen can still take the result, and on every response checks the publisher's update state:
 * when the server says a newer app is available or required, it shows {@link UpdateFragment}.
 * Subclasses call {@code super.onResponse} first.
 */
public abstract class RetrofitCallback<T> implements Callback<T> {

    /** The response header with the update state: "none", "available" (closable) or "required". */
    public static final String HEADER_UPDATE_STATE = "X-Update-State";

    private static final String UPDATE_STATE_NONE = "none";
    private static final String UPDATE_STATE_AVAILABLE = "available";
    private static final String KEY_UPDATE_DISPLAY_TIME = "UPDATE_DISPLAY_TIME";
    private static final String UPDATE_PAGE_TAG = "update";

    @Nullable
    private final DialogFragmentListener mDialogFragmentListener;
    @Nullable
    private final DialogActionListener mDialogActionListener;

    public RetrofitCallback(@Nullable DialogFragmentListener dialogFragmentListener) {
        mDialogFragmentListener = dialogFragmentListener;
        mDialogActionListener = null;
    }

    public RetrofitCallback(@Nullable DialogActionListener dialogActionListener) {
        mDialogFragmentListener = null;
        mDialogActionListener = dialogActionListener;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response != null && isAllowed()) {
            showUpdatePrompt(response, mDialogFragmentListener, mDialogActionListener);
        }
    }

    /** True while the screen that made the request is still there to show the result. */
    protected boolean isAllowed() {
        return isActive(mDialogFragmentListener != null ? mDialogFragmentListener : mDialogActionListener);
    }

    /**
     * Shows the update page when {@code response} carries an update state other than "none": in
     * the host's dialog holder, or as the next page of the dialog the request came from. A closable
     * ("available") prompt waits until the time UpdateFragment stored when it was last put away.
     */
    public static void showUpdatePrompt(Response<?> response,
                                        @Nullable DialogFragmentListener dialogFragmentListener,
                                        @Nullable DialogActionListener dialogActionListener) {
        String updateState = response.headers().get(HEADER_UPDATE_STATE);
        if (TextUtils.isEmpty(updateState) || UPDATE_STATE_NONE.equals(updateState)) {
            return;
        }
        if (UPDATE_STATE_AVAILABLE.equals(updateState)
                && SharedPreferenceUtils.loadLongFromPreference(KEY_UPDATE_DISPLAY_TIME) > System.currentTimeMillis()) {
            return;
        }
        if (dialogFragmentListener != null && isActive(dialogFragmentListener)) {
            dialogFragmentListener.addDialogFragment(UpdateFragment.newFragment(updateState), 0, true);
        } else if (dialogActionListener != null && isActive(dialogActionListener)) {
            dialogActionListener.flipPage(UpdateFragment.newFragment(updateState), UPDATE_PAGE_TAG);
        }
    }

    private static boolean isActive(@Nullable Object owner) {
        if (owner instanceof Fragment) {
            return ((Fragment) owner).isAdded();
        }
        if (owner instanceof Activity) {
            return !((Activity) owner).isFinishing();
        }
        return owner != null;
    }
}
