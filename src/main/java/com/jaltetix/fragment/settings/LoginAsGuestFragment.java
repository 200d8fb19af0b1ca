/*
 * Shows a sign-in dialog page that offers guest access, regular login, account creation and social
 * sign-in, with every button routed through onClick to a private handler. Guest sign-in creates a
 * remote guest account once, stores its ID in shared preferences and reuses that stored data on
 * later taps. Social sign-in is handed to the shared AccountLogin instance, which reports back
 * through onSocialSuccess, onSocialFail and onUserInfoComplete. Activity results also reach it
 * through onDelegateActivityResult. onCreate registers the listeners before any view exists, but
 * the progress overlay and direction are only set in onViewCreated, so the callbacks expect the
 * view to have been created. After a guest sign-in, flipOrCloseDialog chooses between returning to
 * the previous page and closing the dialog.
 */
package com.jaltetix.fragment.settings;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.activity.SubscribeActivity;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.accountSettings.CreateGuestAccountResponse;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.NavigationMenuFragment;
import com.jaltetix.fragment.settings.utils.AccountLogin;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.interfaces.OnDialogDismissListener;
import com.jaltetix.interfaces.SocialCompleteListener;
import com.jaltetix.interfaces.UserInfoLoadListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginAsGuestFragment extends DialogParentFragment implements SocialCompleteListener,
        View.OnClickListener, UserInfoLoadListener, IActivityCallbacks {

    /**
     * Direction read from the parent DialogManagerFragment in onViewCreated; it decides which
     * branch flipOrCloseDialog takes.
     */
    private int mDirectionFrom;
    /**
     * Shared instance from AccountLogin.getInstance(); init registers this fragment as both its
     * social and its login-complete listener.
     */
    private AccountLogin accountLogin;
    /**
     * Set only through newFragment, so it stays null for an instance built any other way;
     * onUserInfoComplete checks for that.
     */
    private OnDialogDismissListener mOnDialogDismissListener;
    private RemoteApiManager remoteApiManager;
    /**
     * Created in onViewCreated; every callback below shows or hides it without a null check.
     */
    private ProgressViewStub mProgressViewStub;

    /**
     * Result of the guest-account request; the progress overlay is hidden on every path, and a
     * non-successful response does nothing more.
     */
    Callback<CreateGuestAccountResponse> createGuestAccountCallback = new Callback<CreateGuestAccountResponse>() {

        @Override
        public void onResponse(Call<CreateGuestAccountResponse> call, Response<CreateGuestAccountResponse> response) {
            mProgressViewStub.hideProgress();
            if (response != null && response.isSuccessful()) {
                CreateGuestAccountResponse guestAccountResponse = response.body();
                // Stores the new account ID and then the guest flag, the same state the
                // stored-data branch of loginAsGuest relies on.
                SharedPreferenceUtils.putGuestUserData(guestAccountResponse.getAccountID());
                SharedPreferenceUtils.putExistsGuestUser(true);
                flipOrCloseDialog();
                accountLogin.loadSubscriptionInfo();
                // Purchases are restored only when the hosting activity is a SubscribeActivity.
                if (getActivity() instanceof SubscribeActivity) {
                    ((SubscribeActivity) getActivity()).restorePurchases();
                }
            }
        }

        @Override
        public void onFailure(Call<CreateGuestAccountResponse> call, Throwable t) {
            mProgressViewStub.hideProgress();
            // A network failure is only logged; the user sees no message.
            LogUtils.e("Error trying create guest account: " + t.getMessage());
        }
    };


    /**
     * The listener is kept in a field rather than in the fragment's arguments.
     */
    public static LoginAsGuestFragment newFragment(OnDialogDismissListener dialogDismissListener) {
        LoginAsGuestFragment fr = new LoginAsGuestFragment();
        fr.setOnDialogDismissListener(dialogDismissListener);
        return fr;
    }

    private void setOnDialogDismissListener(OnDialogDismissListener dialogDismissListener) {
        mOnDialogDismissListener = dialogDismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment instance gets its own RemoteApiManager, used only for createGuestAccount.
        remoteApiManager = new RemoteApiManager();
        init();
    }

    public void init() {
        accountLogin = AccountLogin.getInstance();
        accountLogin.setSocialCompleteListener(this);
        accountLogin.setLoginCompleteListener(this);
        accountLogin.initFacebook();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_guest, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        View createAccount = view.findViewById(R.id.btn_submit);
        ((Button)createAccount).setText(getResources().getString(R.string.guest_registration_btn).toUpperCase());
        createAccount.setOnClickListener(this);

        TextView tvLogin = (TextView) view.findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(this);

        TextView tvLoginAsGuest = (TextView) view.findViewById(R.id.tv_login_guest);
        tvLoginAsGuest.setOnClickListener(this);

        View btnFacebookLogin = view.findViewById(R.id.btn_facebook_login);
        View btnTwitterLogin = view.findViewById(R.id.btn_twitter_login);

        btnFacebookLogin.setOnClickListener(this);
        btnTwitterLogin.setOnClickListener(this);

        // Casts the parent fragment, so this page must be hosted inside a DialogManagerFragment or
        // a ClassCastException is thrown.
        mDirectionFrom = ((DialogManagerFragment) getParentFragment()).getDirection();

        setupToolbar(view);
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.layout_root);
        // The progress overlay is attached to the root FrameLayout of the inflated layout.
        mProgressViewStub = ProgressViewStub.create(frameLayout);

    }

    private void setupToolbar(View view) {
        final Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar);
        Drawable drawable = DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_back);
            toolBar.setNavigationIcon(drawable);
        // The toolbar back arrow calls flipBack(false), while a successful subscription-direction
        // sign-in calls flipBack(true).
        toolBar.setNavigationOnClickListener(v -> flipBack(false));
    }

    @Override
    public boolean onDelegateActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook handler first, whatever its request code; only the
        // Twitter request code is reported as handled.
        accountLogin.fbOnActivityResult(requestCode, resultCode, data);
        boolean handled = false;
        // The Twitter request is finished by AccountLogin.initControl
        if (requestCode == JaltetixConsts.TWITTER_REQUEST_CODE) {
            accountLogin.initControl(data);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onBackPressed() {
        // Reports every back press as handled, whatever the page's state.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through the switch and are ignored.
        switch (v.getId()) {
            case R.id.tv_login_guest:
                loginAsGuest();
                break;

            case R.id.tv_login:
                showLogin();
                break;

            case R.id.btn_submit:
                showCreateAccount();
                break;

            case R.id.btn_facebook_login:
                loginFacebook();
                break;

            case R.id.btn_twitter_login:
                loginTwitter();
                break;
        }
    }

    @Override
    public void onSocialSuccess() {
        // The progress shown here stays visible until a later callback, such as onUserInfoComplete
        // or onSocialFail, hides it.
        mProgressViewStub.showProgress();
        accountLogin.loadSubscriptionInfo();
    }

    @Override
    public void onSocialFail(String statusMessage) {
        mProgressViewStub.hideProgress();
        String errorTitle = getString(R.string.error);
        // The provider's status message is shown under a generic error title.
        showMessageDialog(1, statusMessage, errorTitle);
    }

    @Override
    public void onUserInfoComplete(String provider) {
        mProgressViewStub.hideProgress();
        // Closes the dialog first and then notifies the optional dismiss listener.
        closeDialog();
        if (mOnDialogDismissListener != null) {
            mOnDialogDismissListener.onDialogDismiss();
        }
    }

    private void loginAsGuest() {
        if (NetworkUtils.isConnected()) {
            mProgressViewStub.showProgress();
            // The guest account is requested from the server only when no guest data is stored
            // yet; later taps reuse the stored data without a network call.
            if (!SharedPreferenceUtils.isExistsGuestUserData()) {
                Call<CreateGuestAccountResponse> call = remoteApiManager.createGuestAccount();
                // The call is added to the inherited mCalls list before it is enqueued.
                mCalls.add(call);
                call.enqueue(createGuestAccountCallback);
            } else {
                SharedPreferenceUtils.putExistsGuestUser(true);
                flipOrCloseDialog();
                accountLogin.loadSubscriptionInfo();
                if (getActivity() instanceof SubscribeActivity) {
                    ((SubscribeActivity) getActivity()).restorePurchases();
                }
            }
        } else {
            // When offline, neither branch runs and only the no-internet dialog is shown.
            showNoInternetDialog();
        }
    }

    private void loginFacebook() {
        if (NetworkUtils.isConnected()) {
            // Unlike loginTwitter, no progress overlay is shown before the Facebook flow starts.
            accountLogin.socialFacebookLogin(getActivity());
        } else {
            showNoInternetDialog();
        }
    }

    private void loginTwitter() {
        if (NetworkUtils.isConnected()) {
            mProgressViewStub.showProgress();
            accountLogin.socialTwitterLogin(getActivity());
        } else {
            showNoInternetDialog();
        }
    }

    private void showLogin() {
        // Replaces this page with a fresh LoginFragment, passing an empty string as the second
        // argument.
        flipPage(LoginFragment.newFragment(), "");
    }

    private void showCreateAccount() {
        flipPage(CreateAccountFragment.newFragment(), "");
    }

    private void flipOrCloseDialog() {
        // Subscription direction: go back to the previous page and complete the purchase
        if (mDirectionFrom == NavigationMenuFragment.SUBSCRIPTION_DIRECTION) {
            flipBack(true);
            completePurchase();
        } else {
            // In any other direction the dialog is closed, and a hosting SubscribeActivity is
            // finished as well.
            closeDialog();
            if (getActivity() instanceof SubscribeActivity) {
                getActivity().finish();
            }
        }
    }
}
