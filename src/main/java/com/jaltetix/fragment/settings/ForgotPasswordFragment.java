/*
 * Shows a one-field form that sends a password-reset request for an email address. The submit
 * button and the keyboard's Done action both clear focus and run the same validation. Validation
 * requires a non-empty email that passes ValidationUtils.isValidEmail. A valid address is sent
 * only when the network is connected, with a progress overlay shown until the callback hides it.
 * On success a toast appears and the page flips back to the previous dialog page; on failure a
 * message dialog shows the server's message or a generic one.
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
import android.widget.Toast;

import com.jaltetix.R;
import com.jaltetix.customview.CustomEditText;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.accountSettings.Status;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.ValidationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordFragment extends DialogParentFragment implements View.OnClickListener {

    private RemoteApiManager remoteApiManager;
    private CustomEditText etEmail;
    private TextInputLayout textInputEmail;
    private ProgressViewStub mProgressViewStub;

    public static ForgotPasswordFragment newFragment() {
        return new ForgotPasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created per fragment in onCreate, so a request can be sent as soon as the view exists.
        remoteApiManager = new RemoteApiManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        FrameLayout layoutRoot = (FrameLayout) view.findViewById(R.id.layout_root);
        Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        textInputEmail = (TextInputLayout) view.findViewById(R.id.layout_email);
        etEmail = (CustomEditText) textInputEmail.findViewById(R.id.et_account);
        etEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The edit text's back listener goes back one page, the same as the toolbar's navigation
        // icon.
        etEmail.setBackListener(() -> flipBack(false));
        // Tapping outside the field hides the keyboard; the click sound is turned off for this
        // background tap.
        layoutRoot.setOnClickListener(v -> clearFocus());
        layoutRoot.setSoundEffectsEnabled(false);
        btnSubmit.setOnClickListener(this);
        setupToolbar(view);

        etEmail.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // Only the Done action sends the request, because setImeOptions above set Done as this
            // field's action; any other action returns false so the default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                clearFocus();
                forgotPasswordAction();
                handled = true;
            }
            return handled;
        });
        mProgressViewStub = ProgressViewStub.create(layoutRoot);
    }

    private void setupToolbar(View view) {
        Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar);
        Drawable drawable = DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_back);
        toolBar.setNavigationIcon(drawable);
        toolBar.setNavigationOnClickListener(v -> flipBack(false));
    }

    @Override
    public void onClick(View v) {
        clearFocus();
        switch (v.getId()) {
            case R.id.btn_submit:
                forgotPasswordAction();
                break;
        }
    }

    /**
     * Package-private and used by the submit click, the Done action and background taps, each of
     * which hides the keyboard before drops focus.
     */
    void clearFocus() {
        hideKeyBoard(etEmail);
        etEmail.clearFocus();
    }

    private void forgotPasswordAction() {
        final String email = etEmail.getText().toString();
        forgotPasswordValidation(email);
    }

    private void forgotPasswordValidation(final String email) {
        // Emptiness is checked before format, so "" shows required_message_email under heads_up,
        // while a non-empty string that fails isValidEmail shows invalid_message_email under
        // uh_oh.
        if (!ValidationUtils.isEmpty(email)) {
            if (ValidationUtils.isValidEmail(email)) {
                forgotPassword(email);

            } else {
                showMessageDialog(1, getString(R.string.invalid_message_email), getString(R.string.uh_oh));
            }
        } else {
            showMessageDialog(1, getString(R.string.required_message_email), getString(R.string.heads_up));
        }
    }

    private void forgotPassword(String email) {
        hideKeyBoard(etEmail);
        // When offline, no request is made and no progress is shown; only the shared no-connection
        // dialog appears.
        if (NetworkUtils.isConnected()) {
            mProgressViewStub.showProgress();
            Call<Status> callForgotPassword = remoteApiManager.forgotPassword(email);
            callForgotPassword.enqueue(forgotPasswordCallback);
            // Tracked so that onDestroy in DialogParentFragment cancels the request if the page
            // goes away first.
            mCalls.add(callForgotPassword);
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Built as a field initializer, so one callback instance serves every request this fragment
     * sends.
     */
    private Callback<Status> forgotPasswordCallback = new Callback<Status>() {
        @Override
        public void onResponse(Call<Status> call, Response<Status> response) {
            // Progress is hidden for any response, but a null body shows nothing further; Retrofit
            // leaves the body null for non-2xx responses.
            mProgressViewStub.hideProgress();
            if (response != null && response.body() != null) {
                final Status status = response.body();
                if (status.isSuccess()) {
                    // The toast and flip back happen only while attached to an activity; a
                    // detached page just drops the success.
                    if (getActivity() != null) {
                        final String successMessage = getResources().getString(R.string.forgot_password_success);
                        Toast.makeText(getActivity(), successMessage, Toast.LENGTH_SHORT).show();
                        flipBack(false);
                    }
                } else {
                    final String statusMessage = status.getMessage();
                    final String errorTitle = getString(R.string.error);
                    // An empty or null server message falls back to error_message_unknown, always
                    // under the error title.
                    if (!TextUtils.isEmpty(statusMessage)) {
                        showMessageDialog(1, statusMessage, errorTitle);
                    } else {
                        showMessageDialog(1, getString(R.string.error_message_unknown), errorTitle);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<Status> call, Throwable t) {
            // Transport or conversion failures show the throwable's own message; the call that
            // onDestroy cancelled shows nothing, the page being gone.
            mProgressViewStub.hideProgress();
            if (!call.isCanceled()) {
                Toast.makeText(getActivity(), t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
