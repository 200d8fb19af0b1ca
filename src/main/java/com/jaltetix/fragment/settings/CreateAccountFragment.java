/*
 * Runs the sign-up page of a settings dialog, checking the form, creating an account and then
 * logging in, or signing in through Facebook or Twitter. A form submission runs in order:
 * validation, the create-account request, fetching the security string, login, an optional
 * guest-account bind, then loading subscription info through the shared AccountLogin. A social
 * login reports back through onSocialSuccess or onSocialFail, and on success also loads
 * subscription info. Either path ends in onUserInfoComplete, which flips back and completes a
 * purchase or closes the dialog. One progress overlay stays visible across this chain, and each
 * failure branch hides it.
 */
package com.jaltetix.fragment.settings;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.CustomEditText;
import com.jaltetix.customview.PasswordEditText;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.accountSettings.AccountSettings;
import com.jaltetix.data.accountSettings.BindGuestAccountResponse;
import com.jaltetix.data.accountSettings.Status;
import com.jaltetix.data.accountSettings.loginsecstr.Full_LoginSecStr;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.NavigationMenuFragment;
import com.jaltetix.fragment.settings.utils.AccountLogin;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.interfaces.SocialCompleteListener;
import com.jaltetix.interfaces.UserInfoLoadListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.ValidationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives its own click events, social-login results, the user-info-loaded signal and activity
 * results that the host activity passes on.
 */
public class CreateAccountFragment extends DialogParentFragment implements View.OnClickListener, SocialCompleteListener, UserInfoLoadListener,
		IActivityCallbacks {
	private FrameLayout layoutRoot;
	protected CustomEditText etFullName;
	protected CustomEditText etEmail;
	protected PasswordEditText etPassword;
	protected PasswordEditText etRetype;
	protected View btnFacebookLogin, btnTwitterLogin;
	protected TextInputLayout textInputEmail, textInputPassword, textInputRetype;
	protected View inflated;
	protected View btnCreateAccount;
	private AppCompatCheckBox checkboxTerms;
	private TextView tvCheckbox;

	/**
	 * Direction code read from the parent DialogManagerFragment in setupToolbar. It decides both
	 * the toolbar icon and what happens once user info has loaded.
	 */
	private int mDirectionFrom;

	private ProgressViewStub mProgressViewStub;
	private RemoteApiManager mRemoteApiManager;
	/**
	 * Kept so onDestroy can cancel a pending sign-up request.
	 */
	private Call<Status> mCreateAccountCall;
    private AccountLogin accountLogin;

	public static CreateAccountFragment newFragment() {
		return new CreateAccountFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before init and onCreateView, so it exists when createAccount, loginWithSecStr
		// and login run.
		mRemoteApiManager = new RemoteApiManager();
		init();
	}

    /**
     * Registers this fragment as both listeners on the AccountLogin singleton, so later social and
     * user-info callbacks reach the most recently initialised fragment.
     */
    public void init() {
        accountLogin = AccountLogin.getInstance();
        accountLogin.setSocialCompleteListener(this);
        accountLogin.setLoginCompleteListener(this);
        accountLogin.initFacebook();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.create_account, container, false);
	}

	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		layoutRoot = (FrameLayout) view.findViewById(R.id.layout_root);

		textInputEmail = (TextInputLayout) view.findViewById(R.id.layout_email);
		textInputPassword = (TextInputLayout) view.findViewById(R.id.layout_password);
		textInputRetype = (TextInputLayout) view.findViewById(R.id.layout_retype);

		// The email and password fields are looked up inside their TextInputLayouts rather than
		// the whole view, so each id only has to be unique within its own layout.
		etEmail = (CustomEditText) textInputEmail.findViewById(R.id.et_account);
		etFullName = (CustomEditText) view.findViewById(R.id.et_fullName);
		etFullName.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		// Pressing back in any of the three main fields clears focus on all fields and hides the
		// keyboard instead of leaving the field focused.
		etEmail.setBackListener(this::clearFocus);

		etPassword = (PasswordEditText) textInputPassword.findViewById(R.id.et_new_password);
		etPassword.setBackListener(this::clearFocus);

		etPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		etRetype = (PasswordEditText) textInputRetype.findViewById(R.id.et_retype_new_password);
		etRetype.setBackListener(this::clearFocus);

		etRetype.setImeOptions(EditorInfo.IME_ACTION_DONE);

		checkboxTerms = (AppCompatCheckBox) view.findViewById(R.id.checkbox_notification);
		Drawable checkboxDrawable = DrawableUtils.getDrawable(getContext(), R.drawable.selector_terms_checkbox_s);
		checkboxTerms.setButtonDrawable(checkboxDrawable);

		tvCheckbox = (TextView) view.findViewById(R.id.tv_checkbox);
		setUpTermsService();

		btnCreateAccount = view.findViewById(R.id.btn_submit);
		btnFacebookLogin = view.findViewById(R.id.btn_facebook_login);
		btnTwitterLogin = view.findViewById(R.id.btn_twitter_login);

		TextView tvLogin = (TextView) view.findViewById(R.id.tv_login);

		((Button) btnCreateAccount).setText(getResources().getString(R.string.registration_submit_btn).toUpperCase());

		// Tapping empty space on the page drops focus from every field. Click sounds are turned
		// off below so that tapping the background stays silent.
		layoutRoot.setOnClickListener((v) -> clearFocus());

        layoutRoot.setSoundEffectsEnabled(false);

		btnCreateAccount.setOnClickListener(this);
		btnFacebookLogin.setOnClickListener(this);
		btnTwitterLogin.setOnClickListener(this);
		tvLogin.setOnClickListener(this);

		setupToolbar(view);

		// drop the initial focus without animating the hint
		etEmail.post(() -> {
			textInputEmail.setHintAnimationEnabled(false);
			etEmail.clearFocus();
			textInputEmail.setHintAnimationEnabled(true);
		});

		// The keyboard's Done key on the last field submits the form exactly like the submit
		// button, and returning true consumes the action.
		etRetype.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				clearFocus();
				createAccountAction();
				return true;
			}
			return false;
		});

		// Created last, after the layout is fully bound, because every request callback uses it to
		// show or hide progress.
		mProgressViewStub = ProgressViewStub.create(layoutRoot);
	}

	/**
	 * Builds the terms line as "label link" and makes only the link part clickable and coloured.
	 * The span offsets are counted on the raw strings, so they line up with the displayed text
	 * only while Html.fromHtml leaves the length unchanged.
	 */
	private void setUpTermsService() {
		String labelTerms = getString(R.string.registration_tos_label);
		String linkTerms = getString(R.string.registration_tos);
		String fullTermsService = labelTerms + " " + linkTerms;
		Spanned text = Html.fromHtml(fullTermsService);
		int colorSpanned = ContextCompat.getColor(getContext(), R.color.color5);

		SpannableString spannableString = new SpannableString(text);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				hideKeyBoard(etEmail);
				showTermsService();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};
		ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(colorSpanned);

		// Example: a 14-character label and a 5-character link give firstSpan 14 and secondSpan 14
		// + 5 + 1 = 20, which covers the joining space and the whole link.
		int firstSpan = labelTerms.length() ;
		int secondSpan = firstSpan + linkTerms.length() + 1;

		spannableString.setSpan(clickableSpan, firstSpan, secondSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(foregroundSpan, firstSpan, secondSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvCheckbox.setText(spannableString);
		// Without LinkMovementMethod the TextView would not route touches to the ClickableSpan,
		// and the link would do nothing.
		tvCheckbox.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void setupToolbar(View view) {
		// Requires the parent fragment to be a DialogManagerFragment; any other parent makes this
		// cast throw.
		mDirectionFrom = ((DialogManagerFragment)getParentFragment()).getDirection();
		Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar);
		final Drawable drawable;
		// The create-account direction shows a close icon that dismisses the whole dialog; any
		// other direction shows a back icon that flips to the previous page.
		if (mDirectionFrom == NavigationMenuFragment.CREATE_ACCOUNT_DIRECTION) {
			drawable = DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_close);
		} else {
			drawable = DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_back);

		}
		toolBar.setNavigationIcon(drawable);
		toolBar.setNavigationOnClickListener((v) -> {
			if (mDirectionFrom == NavigationMenuFragment.CREATE_ACCOUNT_DIRECTION) {
				closeDialog();
			} else {
				flipBack(false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		clearFocus();

		switch (v.getId()) {
		case R.id.tv_login :
			hideKeyBoard(etEmail);
			showLoginDialog();
			break;
		case R.id.btn_submit :
			createAccountAction();
			break;
		case R.id.btn_facebook_login :
			loginFacebook();
			break;
		case R.id.btn_twitter_login :
			loginTwitter();
			break;
		default :
			break;
		}
	}

	/**
	 * Hides the keyboard using the email field's window, then removes focus from all four fields.
	 */
	void clearFocus() {
		hideKeyBoard(etEmail);
		etFullName.clearFocus();
		etEmail.clearFocus();
		etPassword.clearFocus();
		etRetype.clearFocus();
	}

	@Override
	public boolean onDelegateActivityResult(int requestCode, int resultCode, Intent data){
	    // Every result goes to the Facebook handler first. Only the Twitter request code is also
	    // passed to initControl and reported as handled.
	    accountLogin.fbOnActivityResult(requestCode, resultCode, data);
		if (requestCode == JaltetixConsts.TWITTER_REQUEST_CODE) {
            accountLogin.initControl(data);
			return true;
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// Returns true on every back press, with no other action here.
		return true;
	}

	@Override
	public void onDestroy() {
		// Only the sign-up request is cancelled here. The security-string and login calls are
		// added to mCalls or left to run, and they are not tracked by this field.
		if (mCreateAccountCall != null) {
			mCreateAccountCall.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onSocialSuccess() {
		// The progress overlay stays up until onUserInfoComplete or onSocialFail hides it.
		mProgressViewStub.showProgress();
		accountLogin.loadSubscriptionInfo();
	}

	@Override
	public void onSocialFail(String msg) {
		mProgressViewStub.hideProgress();
		showMessageDialog(1, msg, getString(R.string.error));
	}

	@Override
	public void onUserInfoComplete(String activityFrom) {
		mProgressViewStub.hideProgress();
		// The subscription direction flips back and continues the purchase; every other direction
		// just closes the dialog.
		if (mDirectionFrom == NavigationMenuFragment.SUBSCRIPTION_DIRECTION) {
			flipBack(true);
			completePurchase();
		} else {
			closeDialog();
		}
	}

	/**
	 * Reads the current field values and the terms checkbox, then passes them on for validation.
	 */
	private void createAccountAction() {
		String fullName = etFullName.getText().toString();
		String email = etEmail.getText().toString();
		String password = etPassword.getText().toString();
		String reTypePassword = etRetype.getText().toString();
		boolean isChecked = checkboxTerms.isChecked();
		createAccountValidation(fullName, email, password, reTypePassword, isChecked);
	}

	/**
	 * Checks run in a fixed order, and only the first failure is shown. For example, an empty name
	 * hides every other error, and a valid form with the box unchecked shows only the terms
	 * message. The retyped password is compared only after the password is known to be non-empty.
	 */
	private void createAccountValidation(String fullName, String email, String password, String reTypePassword, boolean isChecked) {
		if (ValidationUtils.isEmpty(fullName)) {
			showMessageDialog(1, getString(R.string.required_message_name), getString(R.string.heads_up));
		} else if (ValidationUtils.isEmpty(email)) {
			showMessageDialog(1, getString(R.string.required_message_email), getString(R.string.heads_up));
		} else if (!ValidationUtils.isValidEmail(email)) {
			showMessageDialog(1, getString(R.string.invalid_message_email), getString(R.string.uh_oh));
		} else if (ValidationUtils.isEmpty(password)) {
			showMessageDialog(1, getString(R.string.required_message_password), getString(R.string.heads_up));
		} else if (!ValidationUtils.isPasswordEqual(password, reTypePassword)) {
			showMessageDialog(1, getString(R.string.mismatch_message_password), getString(R.string.error));
		} else if (!isChecked) {
			showMessageDialog(1, getString(R.string.tos_message), null);
		} else
			createAccount(fullName, email, password);
	}

	/**
	 * Both social logins check connectivity first. On success AccountLogin reports back through
	 * onSocialSuccess or onSocialFail.
	 */
	private void loginFacebook() {
		if (NetworkUtils.isConnected()) {
            accountLogin.socialFacebookLogin(getActivity());
		} else {
			showNoInternetDialog();
		}
	}

	private void loginTwitter() {
		if (NetworkUtils.isConnected()) {
            accountLogin.socialTwitterLogin(getActivity());
		} else {
			showNoInternetDialog();
		}
	}

	/**
	 * Shows progress and hides the keyboard only when online. Offline, nothing is sent and a
	 * no-internet dialog appears instead.
	 */
	private void createAccount(final String fullName, final String email, final String password) {
		if (NetworkUtils.isConnected()) {
			mProgressViewStub.showProgress();
			hideKeyBoard(etPassword);
			mCreateAccountCall = mRemoteApiManager.createAccount(fullName, email, password);
			mCreateAccountCall.enqueue(new RetrofitCallback<Status>(this) {
				@Override
				public void onResponse(Call<Status> call, Response<Status> response) {
					super.onResponse(call, response);
					// isAllowed guards UI work after the response arrives. A null body is treated
					// as a silent failure that only hides progress.
					if (isAllowed() && response != null && response.body() != null) {
						Status status = response.body();
						if (status.isSuccess()) {
							// A successful sign-up logs in with the same credentials, after the
							// security string the login hash needs. The progress
							// shown earlier stays up until login or user-info loading ends.
							loginWithSecStr(email, password);
						} else {
							mProgressViewStub.hideProgress();
							String statusMessage = status.getMessage();
							// An empty or missing server message hides progress without showing
							// any dialog.
							if (statusMessage != null && !statusMessage.equals("")) {
								String statusTitle = getString(R.string.error);
								showMessageDialog(1, statusMessage, statusTitle);
							}
						}
					} else if (isAllowed()) {
						mProgressViewStub.hideProgress();
					}
				}

				@Override
				public void onFailure(Call<Status> call, Throwable t) {
					mProgressViewStub.hideProgress();
				}
			});
			// The call is also added to the parent's mCalls list, separately from the
			// mCreateAccountCall field used in onDestroy.
			mCalls.add(mCreateAccountCall);
		} else {
			showNoInternetDialog();
		}
	}

	/**
	 * Returns true only when stored guest data exists, and then the bind callback, not the caller,
	 * triggers the next step.
	 */
	private boolean bindGuestAccount() {
		boolean isExistsGuestUserData = SharedPreferenceUtils.isExistsGuestUserData();
        if (isExistsGuestUserData) {
            Call<BindGuestAccountResponse> bind = mRemoteApiManager.bindGuestAccount();
            if (bind != null) {
                bind.enqueue(bindGuestAccountCallback);
            }
        }

		return isExistsGuestUserData;
	}

    /**
     * Every branch, whether the bind succeeds, returns a non-zero status, fails over HTTP or fails
     * on the network, still loads subscription info, so the login flow continues. Only a status of
     * 0 removes the stored guest data.
     */
    Callback<BindGuestAccountResponse> bindGuestAccountCallback = new Callback<BindGuestAccountResponse>() {
        @Override
        public void onResponse(Call<BindGuestAccountResponse> call, Response<BindGuestAccountResponse> response) {
            if (response != null && response.isSuccessful()) {
                if (response.body().getStatus() == 0) {
                    LogUtils.i("BIND: Successfully bind guest account.");
                    SharedPreferenceUtils.clearGuestUserData();
                    accountLogin.loadSubscriptionInfo();
                } else {
                    LogUtils.e("BIND: Error binding account: Status " + response.body().getStatus());
                    accountLogin.loadSubscriptionInfo();
                }
            } else {
                LogUtils.e("BIND: Something went wrong when trying to bind guest user " +
                        (response != null ? response.code() + " " + response.message() : ""));
                accountLogin.loadSubscriptionInfo();
            }
        }

        @Override
        public void onFailure(Call<BindGuestAccountResponse> call, Throwable t) {
            LogUtils.e("BIND: Something went wrong when trying to bind guest user: " + t.getMessage());
            accountLogin.loadSubscriptionInfo();
        }
    };

    /**
     * Passes the current page height to the terms page in its arguments, keyed by KEY_HEIGHT.
     */
    private void showTermsService() {
		PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
		int viewHeight = layoutRoot.getHeight();
		Bundle arguments = new Bundle();
		arguments.putInt(PrivacyPolicyFragment.KEY_HEIGHT, viewHeight);
		fragment.setArguments(arguments);
		flipPage(fragment, "privacy");
	}

	/**
	 * Replaces this page with the login page inside the same dialog.
	 */
	private void showLoginDialog() {
		LoginFragment loginFragment = LoginFragment.newFragment();
		flipPage(loginFragment, "settings_login");
	}

	/** Fetches and stores the security string, as LoginFragment does, then logs in. */
	private void loginWithSecStr(final String email, final String password) {
		// The security string is stored under "SEC_STR" before login starts, so login can only run
		// after it has been saved. A response missing any level of the body ends the chain and
		// hides progress.
		Call<Full_LoginSecStr> secStrCall = mRemoteApiManager.getLoginSecStr();
		secStrCall.enqueue(new Callback<Full_LoginSecStr>() {
			@Override
			public void onResponse(Call<Full_LoginSecStr> call, Response<Full_LoginSecStr> response) {
				if (response != null && response.body() != null && response.body().getResponse() != null) {
					SharedPreferenceUtils.storeStringInPreference("SEC_STR",
							response.body().getResponse().getGetLoginSecStr().getSecstr());
					login(email, password);
				} else {
					mProgressViewStub.hideProgress();
				}
			}

			@Override
			public void onFailure(Call<Full_LoginSecStr> call, Throwable t) {
				mProgressViewStub.hideProgress();
			}
		});
		mCalls.add(secStrCall);
	}

	private void login(final String email, final String password) {
		// Falls back to a fresh RemoteApiManager if the field is null, so login can still build
		// its call.
		RemoteApiManager remoteApiManager = mRemoteApiManager != null ? mRemoteApiManager : new RemoteApiManager();
		Call<AccountSettings> asCall = remoteApiManager.login(email, password);
		asCall.enqueue(new Callback<AccountSettings>() {
			@Override
			public void onResponse(Call<AccountSettings> call, Response<AccountSettings> response) {
				if (response != null && response.body() != null) {
					AccountSettings accountSettings = response.body();
					// An error code of 0 means success. It marks the user as logged in and stores
					// the name the server returned together with the email that was entered.
					if (accountSettings.getError() == 0) {
						SharedPreferenceUtils.storeBooleanInPreference("LOGIN_STATE", true);
						String fullName = accountSettings.getUserFullName();
						accountLogin.storeJUserData(fullName, email);
                        // If there is no guest account to bind, subscription info is loaded
                        // directly. Otherwise the bind callback loads it once the bind ends.
                        if (!bindGuestAccount()) {
                            accountLogin.loadSubscriptionInfo();
                        }
					} else {
						mProgressViewStub.hideProgress();
						String statusMessage = accountSettings.getMsg();
						if (statusMessage != null && !statusMessage.equals("")) {
							String errorTitle = getString(R.string.error);
							showMessageDialog(1, statusMessage, errorTitle);
						}
					}
				} else {
					// With a null body or a failed call, progress is hidden and the user sees no
					// message; onFailure only logs the exception message.
					mProgressViewStub.hideProgress();
				}
			}

			@Override
			public void onFailure(Call<AccountSettings> call, Throwable t) {
				LogUtils.e(t.getMessage());
				mProgressViewStub.hideProgress();
			}
		});
	}
}
