/*
 * Runs a dialog-style settings screen where the user enters the current password, a new one and
 * the new one again. Submitting through the button or the keyboard's Done key reads the three
 * fields, checks them in order and, if they pass and the device is online, sends them through
 * RemoteApiManager with a progress overlay. Each outcome is shown as a MessageDialogFragment, and
 * acknowledging success closes the screen. The instance is retained, so the API manager created in
 * onCreate outlives view recreation, while the view fields are found again in onViewCreated.
 */
package com.jaltetix.fragment.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jaltetix.R;
import com.jaltetix.customview.PasswordEditText;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.accountSettings.Status;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.ValidationUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Change password fragment
 */

public class ChangePasswordFragment extends DialogParentFragment implements View.OnClickListener {

    /**
     * Created over the root layout in onViewCreated. changePassword uses it, and is reachable only
     * from views that exist by then.
     */
    private ProgressViewStub mProgressViewStub;
    private PasswordEditText etCurrent;
    private PasswordEditText etNew;
    private PasswordEditText etRetypeNew;
    private RemoteApiManager remoteApiManager;

    public static ChangePasswordFragment getInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so remoteApiManager is not
        // rebuilt. The views are still recreated and looked up again.
        setRetainInstance(true);
        remoteApiManager = new RemoteApiManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        FrameLayout layoutRoot = (FrameLayout) view.findViewById(R.id.layout_root);
        TextInputLayout textInputCurrent = (TextInputLayout) view.findViewById(R.id.layout_current_password);
        TextInputLayout textInputNew = (TextInputLayout) view.findViewById(R.id.layout_new_password);
        TextInputLayout textInputRetype = (TextInputLayout) view.findViewById(R.id.layout_retype_new_password);
        etCurrent = (PasswordEditText) textInputCurrent.findViewById(R.id.et_current_password);
        // Each field registers clearFocus as its back callback, so focus and keyboard are dropped
        // together.
        etCurrent.setBackListener(this::clearFocus);
        etCurrent.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etNew = (PasswordEditText) textInputNew.findViewById(R.id.et_new_password);
        etNew.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etNew.setBackListener(this::clearFocus);
        etRetypeNew = (PasswordEditText) textInputRetype.findViewById(R.id.et_retype_new_password);
        // Only the last field gets Done. The editor-action listener set below turns that key into
        // a submit.
        etRetypeNew.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etRetypeNew.setBackListener(this::clearFocus);
        Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
        // A tap on empty space clears focus. Sound effects are switched off so that these
        // background taps make no click sound.
        layoutRoot.setOnClickListener(v -> clearFocus());
        layoutRoot.setSoundEffectsEnabled(false);
        etCurrent.setHint(getResources().getString(R.string.change_password_current));
        etNew.setHint(getResources().getString(R.string.change_password_new));
        etRetypeNew.setHint(getResources().getString(R.string.change_password_retype_new));
        setupToolbar(view);
        // Returning true consumes Done. Any other action returns false and keeps its default
        // handling.
        etRetypeNew.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                clearFocus();
                changePasswordAction();
                return true;
            }
            return false;
        });
        mProgressViewStub = ProgressViewStub.create(layoutRoot);

    }


    private void setupToolbar(View view) {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar);
        Drawable drawable = DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_close);
        toolBar.setNavigationIcon(drawable);
        // The close icon dismisses the screen through closeDialog without submitting.
        toolBar.setNavigationOnClickListener(v -> closeDialog());
    }


    @Override
    public void onClick(View v) {
        // Focus is cleared before the id check. btn_submit is the only view that registers this
        // listener.
        clearFocus();
        switch (v.getId()) {
            case R.id.btn_submit:
                changePasswordAction();
                break;
        }
    }

    void clearFocus() {
        hideKeyBoard(etCurrent);
        etCurrent.clearFocus();
        etNew.clearFocus();
        etRetypeNew.clearFocus();
    }

    private void changePasswordAction() {
        // The text is read as typed, without trimming, so a password made of spaces passes the
        // emptiness checks.
        String currentPassword = etCurrent.getText().toString();
        String newPassword = etNew.getText().toString();
        String reTypePassword = etRetypeNew.getText().toString();
        changePasswordValidation(currentPassword, newPassword, reTypePassword);
    }


    /**
     * Checks run in order, and the first failure shows a type-1 dialog and stops. For example,
     * current "abc" with new "" reports the missing new password and never compares the retype. An
     * empty retype is not checked on its own and reaches only the equality check.
     */
    private void changePasswordValidation(String currentPassword, String newPassword, String reTypePassword) {
        if (TextUtils.isEmpty(currentPassword)) {
            showDialog(1, getString(R.string.required_message_current_password), getString(R.string.heads_up));
            return;
        } else if (TextUtils.isEmpty(newPassword)) {
            showDialog(1, getString(R.string.required_message_new_password), getString(R.string.heads_up));
            return;
        } else if (!ValidationUtils.isPasswordEqual(newPassword, reTypePassword)) {
            showDialog(1, getString(R.string.mismatch_message_password), getString(R.string.error));
            return;
        }
        changePassword(currentPassword, newPassword, reTypePassword);
    }

    private void showDialog(int dialogType, String description, String title) {

        // The prompt listener does nothing, so dismissing an error leaves the typed values in
        // place for another try.
        new MessageDialogFragment()
                .setDialogType(dialogType)
                .setDescription(description)
                .setTitle(title)
                .setUniqueTag(getClass().getCanonicalName())
                .setOnPromptDialogListener(() -> {
                })
                .showDialog(getFragmentManager());
    }

    private void showPasswordChangedSuccessDialog() {
        String successMessage = getResources().getString(R.string.change_password_success);
        String successTitle = getString(R.string.success);
        // Type 0 is used only here for success. Both dialogs share the class name as their tag.
        new MessageDialogFragment()
                .setDialogType(0)
                .setDescription(successMessage)
                .setTitle(successTitle)
                .setUniqueTag(getClass().getCanonicalName())
                .setOnPromptDialogListener(() -> closeDialog())
                .showDialog(getFragmentManager());
    }

    private void changePassword(String currentPassword, String newPassword, String reTypePassword) {
        hideKeyBoard(etCurrent);
        // Connectivity is checked before the progress overlay appears, so an offline attempt never
        // shows a spinner.
        if(!NetworkUtils.isConnected()){
            showNoInternetDialog();
            return;
        }
        mProgressViewStub.showProgress();
        // All three strings are sent, including the retyped one.
        Call<Status> changePasswordCall = remoteApiManager.changePassword(currentPassword, newPassword, reTypePassword);
        changePasswordCall.enqueue(new RetrofitCallback<Status>(this) {
            @Override
            public void onResponse(Call<Status> call, Response<Status> response) {
                super.onResponse(call, response);

                // Once isAllowed() is false, the callback returns without touching views or
                // opening dialogs.
                if (!isAllowed()) {
                    return;
                }
                mProgressViewStub.hideProgress();
                // A null response or body hides the progress but shows nothing. A failed status
                // with an empty message is also silent.
                if (response != null && response.body() != null) {
                    Status status = response.body();
                    if (status.isSuccess()) {
                        showPasswordChangedSuccessDialog();
                    } else {
                        String statusMessage = status.getMessage();
                        if (!TextUtils.isEmpty(statusMessage)) {
                            String errorTitle = getString(R.string.error);
                            showDialog(1, statusMessage, errorTitle);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Status> call, Throwable t) {
                // A network failure hides the progress and says the password is unchanged; a call
                // cancelled with the page shows nothing.
                mProgressViewStub.hideProgress();
                if (isAllowed()) {
                    showDialog(1, getString(R.string.error_message_unknown), getString(R.string.error));
                }
            }
        });
        // The call is added to the inherited mCalls list after being enqueued.
        mCalls.add(changePasswordCall);
    }
}
