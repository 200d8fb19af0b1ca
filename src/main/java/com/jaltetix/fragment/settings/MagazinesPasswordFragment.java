/*
 * Shows a password prompt for one private magazine, sends the typed password with the magazine id
 * to the remote API, and reports the outcome. newFragment puts the id in the arguments bundle and
 * stores the listener directly on the instance. onCreate reads the id back and creates the API
 * manager before any view exists. A tap on the access button runs checkAccess, then
 * accessValidation, then sendAccess, which shows a progress overlay and enqueues the request.
 * accessPasswordCallback hides the overlay, then either closes the dialog, notifies the listener
 * and records the access, or shows an error dialog. onDestroy cancels a request that is still
 * pending.
 */
package com.jaltetix.fragment.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jaltetix.R;
import com.jaltetix.customview.PasswordEditText;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.accountSettings.PrivateMagazineAccess;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.interfaces.IPrivateMagazineResultListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.ValidationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class MagazinesPasswordFragment extends DialogParentFragment {

    private static final String KEY_MAGAZINE_ID = "key_magazine_id";
    /**
     * Value of the response's access field that means the password was accepted; any other value,
     * including null, is handled as a wrong password.
     */
    private static final String PASSWORD_OK = "1";
    private PasswordEditText mPasswordEditText;
    private String mMagID;
    private IPrivateMagazineResultListener mPrivateMagazineListener;
    private RemoteApiManager mRemoteApiManager;
    private ProgressViewStub mProgressViewStub;
    /**
     * Request most recently enqueued by sendAccess, kept so onDestroy can cancel it; a second tap
     * replaces the reference with the newer call.
     */
    private Call<PrivateMagazineAccess> mCallPassword;

    /**
     * Only the magazine id travels through the arguments bundle; the listener is held in a plain
     * field by setSuccessListener.
     */
    public static MagazinesPasswordFragment newFragment(final IPrivateMagazineResultListener listener,
                                                        final String magID) {
        final MagazinesPasswordFragment fr = new MagazinesPasswordFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_MAGAZINE_ID, magID);
        fr.setSuccessListener(listener);
        fr.setArguments(bundle);
        return fr;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the argument is absent, mMagID stays null and is sent as null by sendAccess.
        if(getArguments() != null && getArguments().containsKey(KEY_MAGAZINE_ID)) {
            mMagID = getArguments().getString(KEY_MAGAZINE_ID);
        }
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled Retrofit call reports through onFailure with isCanceled() true, which the
        // callback returns from early; clearing the field drops the reference.
        if (mCallPassword != null) {
            mCallPassword.cancel();
            mCallPassword = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_magazine_password_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        final FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.layout_root);
        // The overlay is attached to the root frame here, and it must exist before any tap reaches
        // sendAccess.
        mProgressViewStub = ProgressViewStub.create(frameLayout);
        initView(view);
    }

    private void initView(final View view) {
        final TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.layout_password);
        mPasswordEditText = (PasswordEditText) textInputLayout.findViewById(R.id.et_password);
        // The field is cleared every time the view is built, so a recreated view never shows a
        // password typed earlier.
        mPasswordEditText.setText("");
        mPasswordEditText.setHint(getString(R.string.password));
        final Button accessButton = (Button) view.findViewById(R.id.btn_access);
        accessButton.setOnClickListener( v -> checkAccess());
        // Called from onViewCreated, so the getView() inside setupToolbar already returns the
        // inflated layout.
        setupToolbar();
    }

    private void init() {
        mRemoteApiManager = new RemoteApiManager();
    }

    private void setupToolbar() {
        final Toolbar mToolBar = (Toolbar) getView().findViewById(R.id.toolbar);
        final Drawable drawable = DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_close);
        mToolBar.setNavigationIcon(drawable);
        // The close icon only dismisses through closeDialog; any request still running is
        // cancelled later, in onDestroy.
        mToolBar.setNavigationOnClickListener( v -> closeDialog());
    }

    private void checkAccess() {
        accessValidation(mPasswordEditText.getText().toString());
    }

    private void accessValidation(final String password) {
        // Empty input never reaches the network and shows a warning dialog instead.
        if (!ValidationUtils.isEmpty(password)) {
            sendAccess(password);
        } else {
            showMessageDialog(1 , getString(R.string.required_message_password), getString(R.string.heads_up));
        }
    }

    private void sendAccess(final String password) {
        // The keyboard is hidden before the connectivity check, so the offline dialog is not
        // covered by it either.
        hideKeyBoard(mPasswordEditText);
        if (NetworkUtils.isConnected()) {
            mProgressViewStub.showProgress();
            mCallPassword = mRemoteApiManager.checkMagazinePassword(mMagID, password);
            mCallPassword.enqueue(accessPasswordCallback);
        } else {
            showNoInternetDialog();
        }
    }

    private final Callback<PrivateMagazineAccess> accessPasswordCallback = new Callback<PrivateMagazineAccess>() {
        @Override
        public void onResponse(final Call<PrivateMagazineAccess> call, final Response<PrivateMagazineAccess> response) {
            mProgressViewStub.hideProgress();
            // If any level of the body is missing, the progress overlay is hidden and nothing else
            // is shown.
            if (response != null && response.body() != null && response.body().getResponse() != null &&
                    response.body().getResponse().getCheckMagazinePassword() != null) {
                final String access = response.body().getResponse().getCheckMagazinePassword().getAccess();
                if (access != null && access.equals(PASSWORD_OK)) {
                    // On success the dialog closes first, then the listener is told, then the
                    // magazine id is stored as unlocked in shared preferences.
                    closeDialog();
                    if (mPrivateMagazineListener != null) {
                        mPrivateMagazineListener.onPrivateMagazinePasswordCheckSuccess();
                    }
                    SharedPreferenceUtils.putProtectedMagazineAccessStatus(mMagID);
                } else {
                    final String wrongPasswordMessage = getString(R.string.password_protected_fail);
                    final String wrongPasswordTitle = getString(R.string.error);
                    showMessageDialog(1, wrongPasswordMessage, wrongPasswordTitle);
                }
            }
        }

        @Override
        public void onFailure(final Call<PrivateMagazineAccess> call, final Throwable t) {
            // The call that onDestroy cancelled reports here once the page is gone: nothing to show.
            if (call.isCanceled()) {
                return;
            }
            // Failures other than a cancel, such as a network error, show a generic error, with
            // progress hidden first.
            final String somethingWongMessage = getString(R.string.password_protected_error);
            final String errorTitle = getString(R.string.error);
            mProgressViewStub.hideProgress();
            showMessageDialog(1, somethingWongMessage, errorTitle);
        }
    };

    /**
     * Held only on this instance and never written to the arguments bundle.
     */
    private void setSuccessListener(final IPrivateMagazineResultListener listener) {
        mPrivateMagazineListener = listener;
    }

}
