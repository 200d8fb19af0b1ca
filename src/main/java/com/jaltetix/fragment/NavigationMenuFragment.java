/*
 * Runs the navigation drawer, which holds two RecyclerView lists. The top list swaps the
 * activity's "content" fragment between featured, explore or issues, and library. The bottom
 * settings list picks its titles from whether the user is logged in, a guest, or neither, as read
 * in updateMenuList. Clicks on both lists arrive as raw adapter positions, which are shifted to
 * fixed indices before a switch picks the action. Restoring purchases starts in onReTry and
 * continues in onInventoryReceived, which chains Retrofit calls kept in mCallList. The logout
 * prompt and the enable-notifications prompt share one dialog listener, and mDialogStartType tells
 * them apart.
 */
package com.jaltetix.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.SlidingFragmentActivity;
import com.jaltetix.adapter.navigation.NavigationBottomAdapter;
import com.jaltetix.adapter.navigation.NavigationTopAdapter;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.constants.TwitterConstants;
import com.jaltetix.data.accountSettings.CreateGuestAccountResponse;
import com.jaltetix.data.inapppurchase.RestorePurchase;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.fragment.explore.ExploreFragment;
import com.jaltetix.fragment.featured.FeaturedCoverFragment;
import com.jaltetix.fragment.featured.tablet.FeaturedCoverTabFragment;
import com.jaltetix.fragment.mylibrary.MyLibraryFragment;
import com.jaltetix.fragment.settings.AboutFragment;
import com.jaltetix.fragment.settings.ChangePasswordFragment;
import com.jaltetix.fragment.settings.CreateAccountFragment;
import com.jaltetix.fragment.settings.LoginFragment;
import com.jaltetix.fragment.settings.NotificationSettingsFragment;
import com.jaltetix.fragment.settings.utils.AccountLogin;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnDialogDismissListener;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.manager.JAppSettings;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.TwitterUtils;
import com.jaltetix.utils.billing.Inventory;
import com.jaltetix.utils.billing.Purchase;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Overrides onInventoryReceived from the billing base to act on owned purchases, and registers as
 * listener for dialog dismissal, connection retry and prompt buttons.
 */
public class NavigationMenuFragment extends BillingFragment.SimpleBillingFragment implements
        OnDialogDismissListener, OnReTryConnectionListener, MessageDialogFragment.OnPromptDialogListener {

    /**
     * Normalized top-menu indices used by the click switch; the library entry is index 2 and has
     * no constant.
     */
    public static final int MENU_FEATURED = 0;
    public static final int MENU_EXPLORE = 1;

    /**
     * Direction codes passed to addDialogFragment; change password, notification settings and
     * about pass 0 instead.
     */
    public static final int LOGIN_DIRECTION = 1;
    public static final int CREATE_ACCOUNT_DIRECTION = 2;

    /**
     * Values stored in mDialogStartType so onDialogApproved knows which prompt the user confirmed.
     */
    private static final int KEY_DIALOG_NOTIFICATION = 1;
    private static final int KEY_LOGOUT = 2;

    public static final int SUBSCRIPTION_DIRECTION = 3;

    /**
     * Holds the last fragment built by the top-menu click handler; onDialogDismiss and logout use
     * same-named locals instead.
     */
    private Fragment fragment;

    private String[] settingsLogOutMenuTitles;
    private String[] settingsLogInMenuTitles;
    private String[] settingsGuestMenuTitles;

    private RecyclerView mRecyclerViewMain;
    private RecyclerView mSettingRecyclerView;

    /**
     * Read from R.bool.custom_app; it changes the starting menu entry, both click index shifts and
     * the explore target.
     */
    private boolean mCustomApp;

    /**
     * These four fields are a snapshot refreshed only in updateMenuList, and both click handlers
     * read them, so clicks act on the state seen at the last update.
     */
    private boolean mSocialLogin;
    private boolean isLoggedIn;
    private boolean isGuestUser;
    private String mLoginType;

    /**
     * Null until a restore finds purchases; each such restore replaces the list, so onDestroy
     * cancels only that restore's calls.
     */
    @Nullable
    private List<Call> mCallList;
    @Nullable
    private RemoteApiManager mRemoteApiManager;
    private JAppSettings mJAppSettings;
    /**
     * Cached result of getPaidStatus; updateMenuList rebuilds the settings adapter only when the
     * live value differs from this one.
     */
    private boolean mRestoreAvailable;
    /**
     * Normalized top-menu index (0 featured, 1 explore, 2 library), written to the saved state and
     * re-read in onViewCreated.
     */
    private int selectedMenuPosition = 0;

    private NavigationTopAdapter mNavigationTopAdapter;
    private NavigationBottomAdapter mNavigationBottomAdapter;

    @Nullable
    private AccountLogin mAccountLogin;
    /**
     * -1 means no prompt has been started, which matches no case in onDialogApproved, so approving
     * does nothing.
     */
    private int mDialogStartType = -1;

    public static NavigationMenuFragment newFragment() {
        return new NavigationMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps these fields across configuration changes; views and adapters are rebuilt in
        // onViewCreated each time.
        setRetainInstance(true);

        mCustomApp = getResources().getBoolean(R.bool.custom_app);
        mJAppSettings = JaltetixApplication.getAppComponent().getJAppSettings();
        // getPaidStatus reads mCustomApp and mJAppSettings, so both must be assigned before this
        // line.
        mRestoreAvailable = getPaidStatus();

        settingsLogInMenuTitles = getResources().getStringArray(R.array.settings_login_menu);
        settingsLogOutMenuTitles = getResources().getStringArray(R.array.settings_logout_menu);
        settingsGuestMenuTitles = getResources().getStringArray(R.array.settings_guest_menu);
        // Custom apps open with the explore entry (index 1) selected.
        if (mCustomApp) {
            selectedMenuPosition = 1;
        }
    }

    /**
     * Non-custom apps always get false here, whatever JAppSettings reports.
     */
    private boolean getPaidStatus() {
        return mCustomApp && mJAppSettings.isRestoreAvailable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.navigation_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The MENU_POSITION key must match the one written in onSaveInstanceState.
            selectedMenuPosition = savedInstanceState.getInt(JaltetixConsts.MENU_POSITION);
        }

        // Views are looked up on every view creation because the retained instance outlives its
        // previous views.
        mRecyclerViewMain = view.findViewById(R.id.rv_main);
        mSettingRecyclerView = view.findViewById(R.id.rv_settings);

        mSettingRecyclerView.setHasFixedSize(true);

        // Creates mNavigationTopAdapter, so it must run before setItemSelected below.
        setUpMainMenuList();
        setUpSettingsMenuList();

        mNavigationTopAdapter.setItemSelected(selectedMenuPosition);

        // Passes the tag that both prompts give setUniqueTag, linking such a dialog to this
        // fragment again after the view is rebuilt.
        MessageDialogFragment.refreshMessageDialogFragmentListener(getActivity(), this,
                getClass().getCanonicalName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the normalized index, not the raw adapter position.
        outState.putInt(JaltetixConsts.MENU_POSITION, selectedMenuPosition);
    }

    @Override
    public void onDestroy() {
        // Cancels the latest restore's outstanding requests; a cancelled Retrofit call ends in
        // onFailure, which here only logs.
        if (mCallList != null) {
            for (Call call : mCallList) {
                call.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDialogDismiss() {
        // "content" is the tag switchFragment uses, so this finds the fragment the top menu last
        // placed.
        final Fragment fragment = getFragmentManager().findFragmentByTag("content");
        // Forward the dismissal to the current content fragment.
        if (fragment != null) {
            if (fragment instanceof MyLibraryFragment) {
                ((MyLibraryFragment) fragment).onDialogDismiss();
            } else if (fragment instanceof IssuesFragment) {
                ((IssuesFragment) fragment).onDialogDismiss();
            } else if (fragment instanceof FeaturedCoverTabFragment) {
                ((FeaturedCoverTabFragment) fragment).onDialogDismiss();
            }
        }
    }

    /**
     * Reloads login state from preferences and swaps the settings titles: logged in gets the
     * logout-menu titles, a guest gets the guest titles, anyone else gets the login titles. When
     * paid status has changed, it first rebuilds the adapter, which resets its titles to the login
     * list before changeItems applies the right set.
     */
    public void updateMenuList() {
        if (mRestoreAvailable != getPaidStatus()) {
            mRestoreAvailable = getPaidStatus();
            SharedPreferenceUtils.putIsFirstTimeLaunched(false);
            setUpSettingsMenuList();
        }
        isLoggedIn = SharedPreferenceUtils.isUserLoggedIn();
        isGuestUser = SharedPreferenceUtils.isExistsGuestUser();
        // The provider stored under "LOGIN_PROVIDE" feeds isSocialLogin, which shifts settings
        // clicks by one.
        mLoginType = SharedPreferenceUtils.loadStringFromPreference("LOGIN_PROVIDE");
        mSocialLogin = isSocialLogin();
        if (isLoggedIn) {
            mNavigationTopAdapter.updateInfo();
            mNavigationBottomAdapter.changeItems(settingsLogOutMenuTitles, mSocialLogin);
        } else if (isGuestUser) {
            mNavigationTopAdapter.updateInfo();
            mNavigationBottomAdapter.changeItems(settingsGuestMenuTitles, mSocialLogin);
        } else {
            mNavigationTopAdapter.updateInfo();
            mNavigationBottomAdapter.changeItems(settingsLogInMenuTitles, mSocialLogin);
        }
    }

    private void setUpMainMenuList() {
        mRecyclerViewMain.setHasFixedSize(true);
        mNavigationTopAdapter = new NavigationTopAdapter(getContext());
        mRecyclerViewMain.setAdapter(mNavigationTopAdapter);

        mRecyclerViewMain.setLayoutManager(new LinearLayoutManager(getActivity()));
        mNavigationTopAdapter.setItemSelected(selectedMenuPosition);
        // Turns the raw position into a normalized index: +1 for custom apps, then -1 when logged
        // in or a guest. For example, a custom app with no user clicking position 1 gets 2
        // (library), and a custom app with a logged-in user clicking position 1 gets 1 (explore).
        mNavigationTopAdapter.setItemClickListener(position -> {
            selectedMenuPosition = position;
            if (mCustomApp) {
                selectedMenuPosition++;
            }
            if (isLoggedIn || isGuestUser) {
                selectedMenuPosition--;
            }
            mNavigationTopAdapter.setItemSelected(selectedMenuPosition);

            switch (selectedMenuPosition) {
                case MENU_FEATURED:
                    // Tablets get the tablet featured cover, and phones get the phone version.
                    if (DeviceMetricsUtils.isTablet()) {
                        fragment = FeaturedCoverTabFragment.newFragment();
                    } else {
                        fragment = new FeaturedCoverFragment();
                    }
                    switchFragment(fragment);
                    break;
                case MENU_EXPLORE:
                    // In custom apps a multiset build takes precedence, then tablet issues, then
                    // phone issues; other apps always open ExploreFragment.
                    if (mCustomApp) {
                        if (getResources().getBoolean(R.bool.is_multiset)) {
                            fragment = MultiSetFragment.newFragment();
                        } else if (DeviceMetricsUtils.isTablet()) {
                            fragment = IssuesTabFragment.newFragment();
                        } else {
                            fragment = IssuesFragment.newFragment();
                        }
                    } else {
                        fragment = new ExploreFragment();
                    }
                    switchFragment(fragment);
                    break;
                case 2:
                    fragment = new MyLibraryFragment();
                    switchFragment(fragment);
                    break;
            }
        });

    }

    /**
     * Always built with the login titles; updateMenuList then applies the titles for the current
     * state through changeItems.
     */
    private void setUpSettingsMenuList() {
        mNavigationBottomAdapter = new NavigationBottomAdapter(settingsLogInMenuTitles, mRestoreAvailable, mCustomApp, mOnItemClickListener);
        mSettingRecyclerView.setAdapter(mNavigationBottomAdapter);
    }

    /**
     * Maps a settings position to a fixed case index, whose meaning then depends on login state.
     */
    private final NavigationBottomAdapter.OnItemClickListener mOnItemClickListener = new NavigationBottomAdapter.OnItemClickListener() {
        @Override
        public void onItemClicked(int position) {
            // Social logins shift every position by one, so position 0 reaches case 1 and never
            // case 0 (change password).
            if (mSocialLogin) {
                position++;
            } else if (!mRestoreAvailable && mCustomApp) {
                if (position == 0) {
                    position = position + 2;
                }
                if (position == 1) {
                    position = position + 3;
                }
            }

            switch (position) {
                case 0:
                    if (isLoggedIn) {
                        showChangePassword();
                    } else {
                        if (isGuestUser) {
                            showCreateAccount();
                        } else {
                            showLoginFragment();
                        }
                    }
                    break;
                case 1:
                    if (isLoggedIn || isGuestUser) {
                        showNotificationSettingsDialog();
                    } else {
                        showCreateAccount();
                    }
                    break;
                case 2:
                    if (isLoggedIn || isGuestUser) {
                        showAboutDialog();
                    } else {
                        showNotificationSettingsDialog();
                    }
                    break;
                case 3:
                    // With restore available, case 3 starts the purchase restore and then toggles
                    // the sliding menu closed.
                    if (mRestoreAvailable) {
                        onReTry();
                        if (getActivity() instanceof SlidingFragmentActivity) {
                            ((SlidingFragmentActivity) getActivity()).toggle();
                        }
                    } else if (isLoggedIn || isGuestUser) {
                        showLogoutDialog();
                    } else {
                        showAboutDialog();
                    }
                    break;
                case 4:
                    if (isLoggedIn || isGuestUser) {
                        showLogoutDialog();
                    } else {
                        showAboutDialog();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onInventoryReceived(Inventory inventory) {
        // Offline, the no-connection dialog gets this fragment as its retry listener, which leads
        // back to onReTry.
        if (!NetworkUtils.isConnected()) {
            showNoConnectionDialog();
        } else {
            if (mRemoteApiManager == null) {
                mRemoteApiManager = new RemoteApiManager();
            }
            List<Purchase> purchases = inventory.getAllPurchases();
            // An existing user restores at once. With no stored guest data, a guest account is
            // created first and the restore follows. With stored guest data, the guest flag is set
            // and the restore runs.
            if (purchases != null && !purchases.isEmpty()) {
                // Sized for at most the guest-account call plus the restore call.
                mCallList = new ArrayList<>(2);
                if (SharedPreferenceUtils.isExitsUser()) {
                    restorePurchase(purchases);
                } else {
                    if (!SharedPreferenceUtils.isExistsGuestUserData()) {
                        createGuestAccount(purchases);
                    } else {
                        SharedPreferenceUtils.putExistsGuestUser(true);
                        restorePurchase(purchases);
                    }
                }
            } else {
                // An empty or null purchase list ends in the failure toast, and no request is
                // sent.
                Toast.makeText(getContext(), R.string.restore_failure, Toast.LENGTH_SHORT).show();
                LogUtils.i("#94651: User tried restoring purchases, but owns no SKU.");
            }
        }
    }

    @Override
    public void onDialogApproved() {
        // mDialogStartType was set just before the prompt was shown, so it picks the action for
        // the button the user confirmed.
        switch (mDialogStartType) {
            case KEY_DIALOG_NOTIFICATION:
                Intent intent = new Intent();
                // Opens the system per-app notification settings screen by explicit class name,
                // passing this app's package and uid as extras.
                intent.setClassName("com.android.settings", "com.android.settings.Settings$AppNotificationSettingsActivity");
                intent.putExtra("app_package", getContext().getPackageName());
                intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
                startActivity(intent);
                break;
            case KEY_LOGOUT:
                logout();
                break;
        }
    }

    private void restorePurchase(List<Purchase> purchases) {
        final Call<RestorePurchase> call = mRemoteApiManager.restorePurchase(purchases);
        mCallList.add(call);
        call.enqueue(new Callback<RestorePurchase>() {
            @Override
            public void onResponse(Call<RestorePurchase> call, Response<RestorePurchase> response) {
                // Success requires both an HTTP success and a body whose restorePurchase value is
                // "1". Then the AccountLogin singleton is fetched on first use and reloads
                // subscription info.
                if (response != null && response.isSuccessful()
                        && "1".equals(response.body().getRestorePurchase())) {
                    Toast.makeText(getContext(), R.string.restore_success, Toast.LENGTH_SHORT).show();
                    if (mAccountLogin == null) {
                        mAccountLogin = AccountLogin.getInstance();
                    }
                    mAccountLogin.loadSubscriptionInfo();
                } else {
                    LogUtils.e("Error restoring purchases when performing RESTOREPURCHASES");
                }
            }

            @Override
            public void onFailure(Call<RestorePurchase> call, Throwable t) {
                LogUtils.e("#851861 Error performing restorePurchase(): " + t.getMessage());
            }
        });
    }

    /**
     * On success, stores the new account ID, marks the guest as existing, and then restores the
     * same purchases. A non-successful response ends the chain with no restore.
     */
    private void createGuestAccount(List<Purchase> purchases) {
        final Call<CreateGuestAccountResponse> call = mRemoteApiManager.createGuestAccount();
        mCallList.add(call);
        call.enqueue(new Callback<CreateGuestAccountResponse>() {
            @Override
            public void onResponse(Call<CreateGuestAccountResponse> call, Response<CreateGuestAccountResponse> response) {
                if (response != null && response.isSuccessful()) {
                    CreateGuestAccountResponse guestAccountResponse = response.body();
                    SharedPreferenceUtils.putGuestUserData(guestAccountResponse.getAccountID(), true);
                    SharedPreferenceUtils.putExistsGuestUser(true);
                    restorePurchase(purchases);
                }
            }

            @Override
            public void onFailure(Call<CreateGuestAccountResponse> call, Throwable t) {
                LogUtils.e("#9864532 Error creating guest account: " + t.getMessage());
            }
        });
    }

    private void showNoConnectionDialog() {
        FragmentUtils.showDialog(getActivity(), NoConnectionDialog.newFragment(this), NoConnectionDialog.TAG);
    }

    /**
     * Shows the content, clears stored preferences except global data, flags the account change,
     * and clears magazine IDs. It then signs out of Facebook and Twitter, notifies the content
     * fragment, and broadcasts "filter_update_id_set" locally so listeners can refresh.
     */
    private void logout() {
        ((FragmentChangeActivity) getContext()).showContent();
        SharedPreferenceUtils.clearAllExceptGlobalData();
        SharedPreferenceUtils.setAccountStatusChange(true);
        MagazineResInfo.getInstance().clearIds();
        logoutFacebook();
        logoutTwitter();
        onDialogDismiss();
        final Fragment fragment = getFragmentManager().findFragmentByTag("content");
        if (fragment != null && fragment instanceof MyLibraryFragment) {
            ((MyLibraryFragment) fragment).onDialogDismiss();
        }
        final Intent intent = new Intent("filter_update_id_set");
        LocalBroadcastManager.getInstance(JaltetixApplication.getContext()).sendBroadcast(intent);
    }

    private void logoutFacebook() {
        // LoginManager is only touched after the Facebook SDK has been initialized.
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
    }

    private void logoutTwitter() {
        // Blanks the stored OAuth token and secret and clears the logged-in flag. apply writes
        // asynchronously, and the in-memory TwitterUtils state is reset separately.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(JaltetixApplication.getContext());
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TwitterConstants.PREFERENCE_TWITTER_OAUTH_TOKEN, "");
        editor.putString(TwitterConstants.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, "");
        editor.putBoolean(TwitterConstants.PREFERENCE_TWITTER_IS_LOGGED_IN, false);
        editor.apply();
        TwitterUtils.getInstance().reset();
    }

    private void switchFragment(Fragment fragment) {
        // Returns early when the fragment is detached, so a late click never switches content.
        if (getContext() == null)
            return;
        ((FragmentChangeActivity) getContext()).switchContent(fragment, R.id.content_frame, "content");
    }

    private void showLogoutDialog() {
        final FragmentChangeActivity fragmentChangeActivity = (FragmentChangeActivity) getActivity();
        if (fragmentChangeActivity != null) {
            // Closes the sliding menu without animation before the logout prompt appears.
            fragmentChangeActivity.getSlidingMenu().showContent(false);
            // Must be set before the dialog shows so that approving it routes to logout.
            mDialogStartType = KEY_LOGOUT;
            new MessageDialogFragment()
                    .setDialogType(JaltetixConsts.BLUE_DIALOG)
                    .setTitle(getResources().getString(R.string.menu_logout))
                    .setDescription(getResources().getString(R.string.logout_message_user))
                    .setUniqueTag(getClass().getCanonicalName())
                    .setOnPromptDialogListener(this)
                    .setFirstButtonText(getString(R.string.no))
                    .setSecondButtonText(getString(R.string.yes))
                    .showDialog(fragmentChangeActivity.getSupportFragmentManager());
        }
    }

    private void showLoginFragment() {
        LoginFragment loginFragment = LoginFragment.newFragment();
        loginFragment.setDialogDismissListener(this);
        ((FragmentChangeActivity) getActivity()).addDialogFragment(loginFragment, LOGIN_DIRECTION, true);
    }

    private void showCreateAccount() {
        CreateAccountFragment createAccountFragment = CreateAccountFragment.newFragment();
        ((FragmentChangeActivity) getActivity()).addDialogFragment(createAccountFragment, CREATE_ACCOUNT_DIRECTION, true);
    }


    private void showChangePassword() {
        ChangePasswordFragment changePasswordFragment = ChangePasswordFragment.getInstance();
        ((FragmentChangeActivity) getActivity()).addDialogFragment(changePasswordFragment, 0, true);
    }

    private void showNotificationSettingsDialog() {
        // When system notifications are off, the user is prompted to enable them in system
        // settings; otherwise the in-app notification settings open.
        if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            showEnableNotificationMsg();
        } else {
            NotificationSettingsFragment notificationFragment = NotificationSettingsFragment.newFragment();
            ((FragmentChangeActivity) getActivity()).addDialogFragment(notificationFragment, 0, true);
        }
    }

    private void showEnableNotificationMsg() {
        mDialogStartType = KEY_DIALOG_NOTIFICATION;
        String msg = getString(R.string.message_enable_push_notifications);
        // Swaps the literal "%s" placeholder for the app name by plain text replacement.
        msg = msg.replace("%s", getString(R.string.app_name));
        new MessageDialogFragment()
                .setDialogType(JaltetixConsts.BLUE_DIALOG)
                .setTitle(getString(R.string.action_required))
                .setDescription(msg)
                .setFirstButtonText(getString(R.string.cancel))
                .setSecondButtonText(getString(R.string.go_to_settings))
                .setUniqueTag(getClass().getCanonicalName())
                .setOnPromptDialogListener(this)
                .showDialog(getActivity().getSupportFragmentManager());
    }

    private void showAboutDialog() {
        AboutFragment aboutFragment = AboutFragment.getInstance();
        ((FragmentChangeActivity) getActivity()).addDialogFragment(aboutFragment, 0, true);
    }

    /**
     * Reached from settings case 3 and from the no-connection dialog's retry. When offline, it
     * shows that dialog again instead of starting billing setup.
     */
    @Override
    public void onReTry() {
        if (NetworkUtils.isConnected()) {
            startSetup();
        } else {
            showNoConnectionDialog();
        }
    }

    private boolean isSocialLogin() {
        // Only the exact values "Facebook" and "Twitter" count as social logins.
        return mLoginType.equals("Facebook") || mLoginType.equals("Twitter");
    }

    @Override
    public void onDismiss() {
        // Only activities implementing IShowLibrary navigate to the library on dismissal; others
        // ignore it.
        if (getActivity() instanceof IShowLibrary) {
            ((IShowLibrary) getActivity()).navigateToLibrary();
        }
    }

    public void setSelectedMenuPositionLibrary() {
        // Index 2 is the library entry, matching case 2 in the top menu click handler; it is kept
        // for the saved state too.
        selectedMenuPosition = 2;
        mNavigationTopAdapter.setItemSelected(selectedMenuPosition);
        // Rebinds every row so the old selection highlight is cleared, not just the new one set.
        mNavigationTopAdapter.notifyDataSetChanged();
    }

}
