/*
 * Runs the login page of a dialog that flips between pages, covering email/password, Facebook,
 * Twitter and guest entry. The email path validates the fields and checks the network. It then
 * fetches a security string, stores it, and sends the login request through loginCallback. On
 * success it stores login state and user data, binds any guest account through
 * bindGuestAccountCallback, and has AccountLogin load subscription info, which comes back through
 * onUserInfoComplete. Social logins are handed to AccountLogin and report back through
 * onSocialSuccess or onSocialFail, and the host activity must forward activity results through
 * onDelegateActivityResult for them to finish.
 */
package com.jaltetix.fragment.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.CustomEditText;
import com.jaltetix.customview.PasswordEditText;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.accountSettings.AccountSettings;
import com.jaltetix.data.accountSettings.BindGuestAccountResponse;
import com.jaltetix.data.accountSettings.loginsecstr.Full_LoginSecStr;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.NavigationMenuFragment;
import com.jaltetix.fragment.settings.utils.AccountLogin;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.interfaces.OnDialogDismissListener;
import com.jaltetix.interfaces.SocialCompleteListener;
import com.jaltetix.interfaces.UserInfoLoadListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.notifications.NotificationSettingsManager;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.ValidationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the social, user-info and activity-result callback interfaces so the AccountLogin
 * singleton and the host activity can report back to this page. It also implements the click
 * listener, so one onClick handles every button.
 */
public class LoginFragment extends DialogParentFragment implements View.OnClickListener, SocialCompleteListener,
        UserInfoLoadListener, IActivityCallbacks {
    protected CustomEditText etEmail;
    protected PasswordEditText etPassword;
    protected TextInputLayout textInputEmail;
    protected TextInputLayout textInputPassword;
    /**
     * Read from the parent DialogManagerFragment in onViewCreated. It picks the toolbar icon and
     * action, and decides where onUserInfoComplete sends the user.
     */
    public int mDirectionFrom;

    /**
     * Singleton whose social and login listeners are pointed at this fragment in init, so the most
     * recently created LoginFragment receives its callbacks.
     */
    private AccountLogin accountLogin;
    /**
     * Captured by loginAction and read later by the asynchronous chain. login() sends it, and
     * loginCallback stores it with the user's name.
     */
    private String email;
    private String password;
    /**
     * Created at the end of onViewCreated. Every network path shows it before a request, and each
     * failing branch hides it.
     */
    private ProgressViewStub mProgressViewStub;

    private RemoteApiManager remoteApiManager;

    /**
     * Set either through setDialogDismissListener or by the tag lookup in onActivityCreated. It
     * stays null if neither finds one, and closeDialog skips the notification when it is null.
     */
    private OnDialogDismissListener mOnDialogDismissListener;
    /**
     * Read once in init. onSocialFail always shows this text, and the msg it receives is not
     * displayed.
     */
    private String mFacebookLoginErrorMessage;

    public static LoginFragment newFragment() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps this object, its fields and its in-flight callbacks across
        // configuration changes, so onCreate and init are not repeated.
        setRetainInstance(true);
        remoteApiManager = new RemoteApiManager();
        init();
    }

    public void init() {
        accountLogin = AccountLogin.getInstance();
        accountLogin.setSocialCompleteListener(this);
        accountLogin.setLoginCompleteListener(this);
        // Facebook setup happens here, once per instance, before any login button can be pressed.
        accountLogin.initFacebook();
        mFacebookLoginErrorMessage = getString(R.string.facebook_login_error_message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        FrameLayout layoutRoot = (FrameLayout) view.findViewById(R.id.layout_root);

        textInputEmail = (TextInputLayout) view.findViewById(R.id.layout_email);
        textInputPassword = (TextInputLayout) view.findViewById(R.id.layout_password);
        etEmail = (CustomEditText) textInputEmail.findViewById(R.id.et_account);
        // When back reaches either field, it drops focus and hides the keyboard instead of leaving
        // the field focused.
        etEmail.setBackListener(() -> clearFocus());
        etPassword = (PasswordEditText) textInputPassword.findViewById(R.id.et_password);
        etPassword.setBackListener(() -> clearFocus());

        final View tvForgotPassword = view.findViewById(R.id.tv_forgot_password);
        final TextView tvCreateAccount = (TextView) view.findViewById(R.id.tv_create_account);
        final TextView tvLoginAsGuest = (TextView) view.findViewById(R.id.tv_login_guest);
        final View btnLogin = view.findViewById(R.id.btn_submit);
        final View btnFacebookLogin = view.findViewById(R.id.btn_facebook_login);
        final View btnTwitterLogin = view.findViewById(R.id.btn_twitter_login);
        ((Button) btnLogin).setText(getResources().getString(R.string.login_submit_btn));

        // A tap on empty background clears focus; sound effects are off so these background taps
        // make no click sound.
        layoutRoot.setOnClickListener(v -> clearFocus());
        layoutRoot.setSoundEffectsEnabled(false);

        tvForgotPassword.setOnClickListener(this);
        tvCreateAccount.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnFacebookLogin.setOnClickListener(this);
        btnTwitterLogin.setOnClickListener(this);
        tvLoginAsGuest.setOnClickListener(this);

        // The cast assumes the parent is a DialogManagerFragment. This must run before
        // setupToolbar, which reads mDirectionFrom.
        mDirectionFrom = ((DialogManagerFragment) getParentFragment()).getDirection();
        setupToolbar(view);

        // Once a guest user exists, the guest login option is hidden.
        if (SharedPreferenceUtils.isExistsGuestUser()) {
            tvLoginAsGuest.setVisibility(View.GONE);
        }

        //Handle input event when the Done action of keyboard is pressed
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's Done key acts like the submit button. Returning true consumes the
            // action, and any other action is left to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                clearFocus();
                loginAction();
                return true;
            }
            return false;
        });

        mProgressViewStub = ProgressViewStub.create(layoutRoot);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tag lookup runs only when no listener was injected earlier, so an explicitly set
        // listener is never replaced.
        if (mOnDialogDismissListener == null) {
            OnDialogDismissListener listener = (OnDialogDismissListener) FragmentUtils.findByTag(getActivity(), "navigation_menu");
            if (listener != null)
                setDialogDismissListener(listener);
        }
    }

    @Override
    public boolean onDelegateActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook handler first. Only the Twitter request code also goes
        // to initControl and counts as handled.
        accountLogin.fbOnActivityResult(requestCode, resultCode, data);
        if (requestCode == JaltetixConsts.TWITTER_REQUEST_CODE) {
            accountLogin.initControl(data);
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Each click is dispatched by view id, and clearFocus runs after every click, including
        // ids that match no case.
        switch (v.getId()) {
            case R.id.tv_create_account:
                showCreateAccount();
                break;
            case R.id.tv_login_guest:
                showLoginAsGuest();
                break;
            case R.id.btn_submit:
                loginAction();
                break;
            case R.id.btn_facebook_login:
                loginFacebook();
                break;
            case R.id.btn_twitter_login:
                loginTwitter();
                break;
            case R.id.tv_forgot_password:
                showForgotPassword();
                break;
            default:
                break;
        }
        clearFocus();
    }

    void clearFocus() {
        hideKeyBoard(etEmail);
        etEmail.clearFocus();
        etPassword.clearFocus();
    }

    @Override
    public void onSocialSuccess() {
        // Progress stays visible while subscription info loads. onUserInfoComplete hides it when
        // the load finishes.
        mProgressViewStub.showProgress();
        accountLogin.loadSubscriptionInfo();
    }

    @Override
    public void onSocialFail(String msg) {
        mProgressViewStub.hideProgress();
        final String errorTitle = getString(R.string.oops);
        // The error dialog is posted 200 ms later on a Handler bound to the calling thread's
        // looper. The progress is hidden immediately.
        new Handler().postDelayed(() -> showMessageDialog(1, mFacebookLoginErrorMessage, errorTitle), 200);
    }

    @Override
    public void onUserInfoComplete(String provider) {
        // A null or non-"Jaltetix" provider simply closes the dialog. closeDialog still notifies
        // mOnDialogDismissListener if one is set.
        mProgressViewStub.hideProgress();
        // "Jaltetix" marks a login with this app's own account. From the subscription direction the
        // page flips back and the purchase continues. Otherwise the dialog closes and the navigation menu is
        // notified.
        if (provider != null && provider.equals("Jaltetix")) {
            if (mDirectionFrom == NavigationMenuFragment.SUBSCRIPTION_DIRECTION) {
                flipBack(false);
                // The page flips back before the purchase continues, so the purchase runs from the
                // previous page.
                completePurchase();
            } else {
                closeDialog();
                NavigationMenuFragment navigationMenu = (NavigationMenuFragment) FragmentUtils.findByTag(getActivity(), "navigation_menu");
                if (navigationMenu != null)
                    navigationMenu.onDialogDismiss();
            }
        } else {
            closeDialog();
        }
    }

    public void setDialogDismissListener(OnDialogDismissListener onDialogDismissListener) {
        this.mOnDialogDismissListener = onDialogDismissListener;
    }

    private void setupToolbar(View view) {
        final Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar);
        // The login direction means this page opened the dialog, so the toolbar closes it. Every
        // other direction flips back to the previous page.
        final int iconId = (mDirectionFrom == NavigationMenuFragment.LOGIN_DIRECTION)
                ? R.drawable.ic_dialog_close : R.drawable.ic_dialog_back;
        final Drawable drawable = DrawableUtils.getDrawable(getContext(), iconId);
        toolBar.setNavigationIcon(drawable);
        toolBar.setNavigationOnClickListener(v -> {
            if (mDirectionFrom == NavigationMenuFragment.LOGIN_DIRECTION) {
                closeDialog();
            } else {
                flipBack(false);
            }
        });
    }

    /**
     * The text is copied into the email and password fields before validation, because the later
     * asynchronous callbacks read those fields rather than the views.
     */
    private void loginAction() {
        email = etEmail.getText().toString();
        password = etPassword.getText().toString();
        loginValidation(email, password);
    }

    private void loginValidation(String email, String password) {
        Resources res = JaltetixApplication.getContext().getResources();
        if (!ValidationUtils.isEmpty(email)) {
            if (ValidationUtils.isValidEmail(email)) {
                if (!ValidationUtils.isEmpty(password)) {
                    login();
                } else {
                    showMessageDialog(1, res.getString(R.string.required_message_password),
                            getString(R.string.heads_up));
                }
            } else {
                showMessageDialog(1, res.getString(R.string.invalid_message_email),
                        res.getString(R.string.uh_oh));

            }
        } else {
            showMessageDialog(1, res.getString(R.string.required_message_email),
                    getString(R.string.heads_up));
        }
    }

    /**
     * This is a two-request chain: the security-string call must succeed before the login call is
     * built. Without a network connection, no progress is shown and only the no-internet dialog
     * appears.
     */
    private void login() {
        hideKeyBoard(etEmail);
        if (NetworkUtils.isConnected()) {
            mProgressViewStub.showProgress();
            Call<Full_LoginSecStr> loginSecStrCall = remoteApiManager.getLoginSecStr();
            loginSecStrCall.enqueue(new RetrofitCallback<Full_LoginSecStr>(this) {
                @Override
                public void onResponse(Call<Full_LoginSecStr> call, Response<Full_LoginSecStr> response) {
                    // The base RetrofitCallback handling runs before the response is inspected.
                    super.onResponse(call, response);
                    // If any of these checks fails, the login request is not sent and the progress hides.
                    if (isAllowed() && response != null && response.body() != null && response.body().getResponse() != null) {
                        com.jaltetix.data.accountSettings.loginsecstr.Response loginSecStrResponse = response.body().getResponse();
                        String secStr = loginSecStrResponse.getGetLoginSecStr().getSecstr();
                        // The security string is saved under "SEC_STR" before
                        // remoteApiManager.login is called. The email and password sent are the
                        // values captured by loginAction.
                        SharedPreferenceUtils.storeStringInPreference("SEC_STR", secStr);
                        Call<AccountSettings> callAccount = remoteApiManager.login(email, password);
                        callAccount.enqueue(loginCallback);
                        // Both requests are added to the inherited mCalls list, the first right
                        // after it is enqueued and the second from inside this callback.
                        LoginFragment.this.mCalls.add(callAccount);
                    } else {
                        mProgressViewStub.hideProgress();
                    }
                }

                @Override
                public void onFailure(Call<Full_LoginSecStr> call, Throwable t) {
                    mProgressViewStub.hideProgress();
                }
            });

            mCalls.add(loginSecStrCall);
        } else {
            showNoInternetDialog();
        }
    }

    private void loginFacebook() {
        if (NetworkUtils.isConnected()) {
            // Facebook login needs the activity, and Twitter login below uses only the context.
            // Both finish through the activity result forwarded to onDelegateActivityResult.
            accountLogin.socialFacebookLogin(getActivity());
        } else {
            showNoInternetDialog();
        }
    }

    private void loginTwitter() {
        if (NetworkUtils.isConnected()) {
            accountLogin.socialTwitterLogin(getContext());
        } else {
            showNoInternetDialog();
        }
    }

    private void showForgotPassword() {
        flipPage(ForgotPasswordFragment.newFragment(), "forgot_password");
    }

    private void showCreateAccount() {
        final CreateAccountFragment newCreateAccountFragment = CreateAccountFragment.newFragment();
        // The create-account and guest pages receive the inherited mPurchaseListener as their
        // login-complete listener, so their success follows the same purchase flow as this page.
        newCreateAccountFragment.setOnLoginCompleteListener(mPurchaseListener);
        flipPage(newCreateAccountFragment, "settings_create_account");
    }

    private void showLoginAsGuest() {
        // The guest page gets the current dismiss listener, which may still be null if neither
        // setDialogDismissListener nor the tag lookup has supplied one.
        final LoginAsGuestFragment loginAsGuestFragment = LoginAsGuestFragment.newFragment(mOnDialogDismissListener);
        loginAsGuestFragment.setOnLoginCompleteListener(mPurchaseListener);
        flipPage(loginAsGuestFragment, "login_as_guest");
    }

    /**
     * Handles the account login response, where an error value of 0 means success. A field holds
     * the callback so login() can enqueue it from inside the security-string callback.
     */
    Callback<AccountSettings> loginCallback = new Callback<AccountSettings>() {
        @Override
        public void onResponse(Call<AccountSettings> call, Response<AccountSettings> response) {

            if (response != null && response.body() != null) {
                AccountSettings accountSettings = response.body();
                if (accountSettings.getError() == 0) {
                    // On success the order is: mark LOGIN_STATE, store the name with the captured
                    // email, and send the notification token. Then either the guest bind or the
                    // subscription load continues the flow.
                    SharedPreferenceUtils.storeBooleanInPreference("LOGIN_STATE", true);
                    String fullName = accountSettings.getUserFullName();
                    accountLogin.storeJUserData(fullName, email);
                    NotificationSettingsManager.getInstance().sendToken(true);
                    // Exactly one path starts subscription loading. It happens directly when there
                    // is no guest data, or from bindGuestAccountCallback once the bind ends.
                    if (!bindGuestAccount())
                        accountLogin.loadSubscriptionInfo();
                } else {
                    // A non-zero error hides the progress. A dialog appears only when the server
                    // message is non-empty, so an empty message ends the attempt silently.
                    mProgressViewStub.hideProgress();
                    String statusMessage = accountSettings.getMsg();
                    if (statusMessage != null && !statusMessage.equals("")) {
                        final String errorTitle = getString(R.string.error);
                        showMessageDialog(1, statusMessage, errorTitle);
                    }
                }
            } else {
                // A null response or body is treated as failure without any dialog.
                mProgressViewStub.hideProgress();
            }
        }

        @Override
        public void onFailure(Call<AccountSettings> call, Throwable t) {
            mProgressViewStub.hideProgress();
        }
    };

    /**
     * If exists guest user bind guest account to current user
     *
     * @return true if guest user data exists
     */
    private boolean bindGuestAccount() {
        // The flag is returned whether or not a request was created. loginCallback relies on it to
        // know the bind callback owns the next step.
        boolean isExistsGuestUserData = SharedPreferenceUtils.isExistsGuestUserData();
        if (isExistsGuestUserData) {
            Call<BindGuestAccountResponse> bind = remoteApiManager.bindGuestAccount();
            if (bind != null)
                bind.enqueue(bindGuestAccountCallback);
        }

        return isExistsGuestUserData;
    }

    Callback<BindGuestAccountResponse> bindGuestAccountCallback = new Callback<BindGuestAccountResponse>() {
        @Override
        public void onResponse(Call<BindGuestAccountResponse> call, Response<BindGuestAccountResponse> response) {
            if (response != null && response.isSuccessful()) {
                // Status 0 means the guest account was bound. Guest data is cleared before loading
                // so a later login does not bind it again. Every other outcome keeps the guest data
                // and loads the subscription info all the same, so the login completes.
                if (response.body().getStatus() == 0) {
                    LogUtils.i("BIND: Successfully bind guest account.");
                    SharedPreferenceUtils.clearGuestUserData();

                    //Continue with the usual subscription info loading
                    accountLogin.loadSubscriptionInfo();

                } else {
                    LogUtils.e("BIND: Error binding account: Status " + response.body().getStatus());
                    showMessageDialog(1, "Error occurred fetching account info, please try later.", getString(R.string.uh_oh));
                    accountLogin.loadSubscriptionInfo();
                }
            } else {
                // A non-successful HTTP response logs its code and message, and if the response is
                // null the suffix is empty. Loading continues so the login still completes.
                LogUtils.e("BIND: Something went wrong when trying to bind guest user " +
                        (response != null ? response.code() + " " + response.message() : ""));
                accountLogin.loadSubscriptionInfo();
            }
        }

        @Override
        public void onFailure(Call<BindGuestAccountResponse> call, Throwable t) {
            // A transport failure is only logged before loading continues, matching the other
            // non-success branches.
            LogUtils.e("BIND: Something went wrong when trying to bind guest user: " + t.getMessage());
            accountLogin.loadSubscriptionInfo();
        }
    };

    @Override
    protected void closeDialog() {
        // The listener is notified before the parent closes the dialog, so the listener runs while
        // the dialog still exists.
        if (mOnDialogDismissListener != null)
            mOnDialogDismissListener.onDialogDismiss();
        super.closeDialog();
    }

}
