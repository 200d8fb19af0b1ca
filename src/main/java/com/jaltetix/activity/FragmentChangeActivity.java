/*
 * Hosts the app's main screen: a content fragment in front and a sliding navigation menu behind
 * it, with a custom toolbar that fragments update through the listener interfaces. onCreate picks
 * the first content fragment from resource flags and device type, and onActivityResult and
 * onBackPressed route events to the fragments tagged "settings" and "content". On a first launch,
 * onResume can offer a purchase restore that chains billing setup, an inventory query, an optional
 * guest-account request and a server restore call, and onDestroy cancels those calls. Between
 * onResume and onStop, layout changes of the content frame are turned into screenshot events on
 * RxBus.
 */
package com.jaltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.asynctask.ClearDiskCacheTask;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.accountSettings.CreateGuestAccountResponse;
import com.jaltetix.data.inapppurchase.RestorePurchase;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.IssuesFragment;
import com.jaltetix.fragment.IssuesTabFragment;
import com.jaltetix.fragment.MultiSetFragment;
import com.jaltetix.fragment.NavigationMenuFragment;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.featured.FeaturedCoverFragment;
import com.jaltetix.fragment.featured.tablet.FeaturedCoverTabFragment;
import com.jaltetix.fragment.mylibrary.MyLibraryFragment;
import com.jaltetix.fragment.settings.MagazinesPasswordFragment;
import com.jaltetix.fragment.settings.utils.AccountLogin;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.interfaces.IMagazinePrivacyCheckListener;
import com.jaltetix.interfaces.IPrivateMagazineResultListener;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnToolbarListener;
import com.jaltetix.interfaces.OnToolbarTitleListener;
import com.jaltetix.manager.JAppSettings;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.notifications.NotificationManager;
import com.jaltetix.notifications.NotificationResultReceiver;
import com.jaltetix.notifications.firebase.FirebaseMessagingService;
import com.jaltetix.rx.RxBus;
import com.jaltetix.rx.RxEventsBox;
import com.jaltetix.rx.RxGlobalListener;
import com.jaltetix.utils.BitmapUtils;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.billing.IabHelper;
import com.jaltetix.utils.billing.Purchase;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Acts as the toolbar title, visibility and size listener, the magazine privacy checker and the
 * library navigator for the code that holds it through those four interfaces.
 */
public class FragmentChangeActivity extends SlidingFragmentActivity implements OnToolbarTitleListener, OnToolbarListener,
        IMagazinePrivacyCheckListener, IShowLibrary {

    /**
     * Current main fragment; set in onCreate, found again by the "content" tag after recreation,
     * and replaced by switchContent.
     */
    private Fragment mContent;
    private Toolbar toolBar;
    private TextView tvToolBarTitle;

    private ProgressViewStub mProgressViewStub;
    /**
     * Created anew with each successful inventory query that finds purchases; holds the
     * guest-account and restore calls so onDestroy can cancel them. Null until then.
     */
    private List<Call> mCallList;
    private RemoteApiManager mRemoteApiManager;
    /**
     * Null until restorePurchases runs; onActivityResult uses that null to choose between a full
     * billing setup and a plain inventory query.
     */
    private IabHelper mIabHelper;
    @Nullable
    private AccountLogin mAccountLogin;
    /**
     * Both flags come from resources in onCreate and pick the first content fragment; isMultiSet
     * also pins the toolbar title to the app name.
     */
    private boolean isMultiSet;
    private boolean isCustomApp;
    private NotificationResultReceiver mNotificationResultReceiver;
    private NotificationManager mNotificationManager;
    private String mAppName;
    /**
     * First title reported through onToolbarTitleChanged, shown again whenever a later title is
     * null.
     */
    private String mInitialToolbarName;

    /**
     * The same view is watched for layout changes and captured as a bitmap by getFrameView.
     */
    private View mContentFrame;
    /**
     * Layout-event subscription; rebuilt by each onResume and unsubscribed in onStop.
     */
    private Subscription mSubscription;

    // the screenshot receiver is registered only on the first layout event of each subscription
    private boolean isFirstCall = true;

    /**
     * Filled by the injection in onCreate; onResume reads it, so injection must already have
     * happened.
     */
    @Inject
    public JAppSettings mJAppSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme goes on before super.onCreate and any layout inflation, so the layouts are
        // built without an action bar and the custom toolbar from setupToolbar can take its place.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep free rotation.
        if (!DeviceMetricsUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Front view holds the content frame; the behind view holds the frame for the sliding
        // navigation menu.
        setContentView(R.layout.content_frame);
        setBehindContentView(R.layout.menu_frame);

        RelativeLayout frame = (RelativeLayout) findViewById(R.id.layout_root);
        // Progress overlay over the root layout, shown and hidden by mCallBack while notification
        // metadata loads.
        mProgressViewStub = ProgressViewStub.create(frame);
        mContentFrame = findViewById(R.id.content_frame);

        JaltetixApplication.getAppComponent().inject(this);

        /**
         * Read resource flag stating whether current app is custom
         */
        isCustomApp = getResources().getBoolean(R.bool.custom_app);
        // For a custom app, the multi-set flag wins over the tablet check when the first fragment
        // is chosen.
        isMultiSet = getResources().getBoolean(R.bool.is_multiset);
        mAppName = getString(R.string.app_name);


        setupToolbar();

        // The disk cache is cleared in the background on every creation of the activity.
        new ClearDiskCacheTask().execute();

        //setUp NotificationResultReceiver
        if (mNotificationResultReceiver == null) {
            // The receiver must exist before the intent is read, because the notification's issue
            // ID is stored on it.
            mNotificationResultReceiver = new NotificationResultReceiver(this);
            mNotificationResultReceiver.setCallBack(mCallBack);
        }

        // Check if activity is started from notification. Get issueID that is associated
        // with notification and do appropriate action.
        Intent intent = getIntent();
        if (intent != null) {
            // A launch from a notification carries "issueID"; the ID is only stored here and is
            // fetched later by getMagazineMetaData().
            String magazineID = intent.getStringExtra("issueID");
            if (!TextUtils.isEmpty(magazineID)) {
                mNotificationResultReceiver.setMagazineID(magazineID);
            }
        }

        if (savedInstanceState != null) {
            // After recreation the fragment manager has already restored these fragments, so they
            // are looked up by tag rather than added a second time.
            mContent = FragmentUtils.findByTag(this, "content");
            mDialogFragment = FragmentUtils.findByTag(this, "settings");
        }
        // set the Above View
        if (mContent == null) {
            // Choice of first fragment, for example: custom app on a tablet without multi-set
            // gives IssuesTabFragment; a non-custom app on a phone gives FeaturedCoverFragment.
            if (isCustomApp) {
                if (isMultiSet) {
                    mContent = MultiSetFragment.newFragment();
                } else if (DeviceMetricsUtils.isTablet()) {
                    mContent = IssuesTabFragment.newFragment();
                } else {
                    mContent = IssuesFragment.newFragment();
                }
            } else if (DeviceMetricsUtils.isTablet()) {
                mContent = FeaturedCoverTabFragment.newFragment();
            } else {
                mContent = new FeaturedCoverFragment();
            }

            FragmentUtils.add(this, R.id.content_frame, mContent, "content");
            // When content had to be rebuilt, a settings holder found during restore is put back
            // into the dialog frame.
            if (mDialogFragment != null) {
                FragmentUtils.replace(this, R.id.dialog_frame, mDialogFragment);
            }
            // Metadata for a notification's issue is fetched only when content is freshly created,
            // so a recreation that restores the content fragment does not repeat it.
            mNotificationResultReceiver.getMagazineMetaData();
        }

        // set the Behind View
        if (FragmentUtils.findByTag(this, "navigation_menu") == null) {
            FragmentUtils.add(this, R.id.menu_frame, NavigationMenuFragment.newFragment(), "navigation_menu");
        }
        // customize the SlidingMenu
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // The menu list is refreshed each time the menu opens.
        getSlidingMenu().setOnOpenListener(() -> updateNavigationMenu());
        // For a logged-in or guest user, bought issues and subscriptions are requested at each
        // creation.
        if (SharedPreferenceUtils.isUserLoggedIn() || SharedPreferenceUtils.isExistsGuestUser()) {
            AccountLogin accountLogin = AccountLogin.getInstance();
            accountLogin.getBoughtIssues();
            accountLogin.getSubscriptions();
        }
        // Also called from onResume; the null check inside means only one manager is created.
        initNotificationManager();
    }

    /**
     * Does nothing when no menu fragment is attached.
     */
    final void updateNavigationMenu() {
        NavigationMenuFragment fr = (NavigationMenuFragment) FragmentUtils.findByTag(this, "navigation_menu");
        if (fr != null) {
            fr.updateMenuList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes every RxBus registration of this activity, including the screenshot receiver.
        // Together with the unsubscribe below, this relies on onResume having created
        // mSubscription, and onResume builds both again.
        RxBus.getDefault().unRegisterAll(FragmentChangeActivity.this);

        mSubscription.unsubscribe();
    }

    /**
     * Renders the current content frame to a bitmap; passed as a getter so that a capture happens
     * only when a consumer asks for one.
     */
    public Bitmap getFrameView() {
        return BitmapUtils.loadViewBitmap(mContentFrame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first-launch check clears its flag as it is read, so the prompt appears once unless
        // the flag is set again; queryInventoryAsync sets it again when offline. The prompt is
        // skipped when the app_id resource is "1".
        if (mJAppSettings.isRestoreAvailable() && SharedPreferenceUtils.isFirstTimeLaunchedAndSetFalse() && !getString(R.string.app_id).equals("1")) {
            if (NetworkUtils.isConnected()) {
                new MessageDialogFragment()
                        .setDialogType(JaltetixConsts.BLUE_DIALOG)
                        .setTitle(getResources().getString(R.string.caution))
                        .setDescription(getResources().getString(R.string.restore_confirmation_message))
                        .setUniqueTag(getClass().getCanonicalName())
                        .setOnPromptDialogListener(() -> restorePurchases())
                        .setFirstButtonText(getResources().getString(R.string.close))
                        .setSecondButtonText(getResources().getString(R.string.restore))
                        .showDialog(getSupportFragmentManager());
            }
        } else {
            // A restore prompt recreated with the activity gets its restore listener back, under
            // the same unique tag that the restore dialog uses.
            MessageDialogFragment.refreshMessageDialogFragmentListener(FragmentChangeActivity.this,
                    () -> restorePurchases(), getClass().getCanonicalName());
        }
        // A settings holder restored with the activity keeps the menu locked, matching
        // addDialogFragment.
        if (getSupportFragmentManager().findFragmentByTag("settings") != null) {
            if (getSlidingMenu() != null) {
                getSlidingMenu().setSlidingEnabled(false);
            }
        }

        initNotificationManager();
        // Runs on each resume, so the screenshot pipeline is live only while the activity is
        // between onResume and onStop.
        initDrawViewEvent();
    }

    private void initDrawViewEvent() {
        // A resume without a stop (an activity or dialog on top) replaces the running
        // subscription and its receiver instead of adding a second one.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            RxBus.getDefault().unRegisterAll(FragmentChangeActivity.this);
        }
        isFirstCall = true;
        // Layout passes within 200 ms of each other collapse into one event, emitted 200 ms after
        // the last. Each event posts a PostUpdateEvent carrying the frame getter. The first event
        // of a subscription also registers a ReceiverEvent handler that replies with a fresh
        // screenshot; the flag reset above lets a new subscription register it again after
        // teardown.
        mSubscription = RxGlobalListener.createFrom(mContentFrame)
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(layoutListener -> {
                    RxBus.getDefault().post(new RxEventsBox.PostUpdateEvent(this::getFrameView));
                    if (isFirstCall) {
                        isFirstCall = false;
                        RxBus.getDefault().register(RxEventsBox.ReceiverEvent.class,
                                event -> event.mGetter.setScreenShot(getFrameView()));
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Cancels pending guest-account and restore requests before the activity goes away.
        if (mCallList != null) {
            for (Call call : mCallList) {
                call.cancel();
            }
        }
        // Detaches the notification listener from the messaging service and releases the receiver
        // before the base class tears down.
        removeNotificationManager();
        if (mNotificationResultReceiver != null) {
            mNotificationResultReceiver.destroy();
            mNotificationResultReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result whose item_already_owned extra equals 101 triggers a restore: a full
        // billing setup if none has run yet, otherwise just a new inventory query.
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("item_already_owned", 0) == 101) {
            if (mIabHelper == null) {
                restorePurchases();
            } else {
                queryInventoryAsync();
            }
        } else {
            boolean consumed = false;
            Fragment settingsFragment = getSupportFragmentManager().findFragmentByTag("settings");
            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag("content");
            // The settings fragment gets first claim on the result. The content fragment only sees
            // the reader's and the subscribe screen's request codes, unless it is the library
            // fragment. Results that nobody consumes go to super.
            if (settingsFragment != null && settingsFragment instanceof IActivityCallbacks) {
                consumed = ((IActivityCallbacks) settingsFragment).onDelegateActivityResult(requestCode, resultCode, data);
            } else if (contentFragment != null && contentFragment instanceof IActivityCallbacks) {
                // Example: a result with REQUEST_SUBSCRIBE and no settings holder goes to a
                // content fragment that implements IActivityCallbacks; any other request code
                // reaches it only if it is the library fragment.
                if (requestCode == MagazineViewerActivity.REQUEST_MAGAZINE_VIEWER
                        || requestCode == SubscribeActivity.REQUEST_SUBSCRIBE
                        || contentFragment instanceof MyLibraryFragment) {
                    consumed = ((IActivityCallbacks) contentFragment).onDelegateActivityResult(requestCode, resultCode, data);
                }
            }
            if (!consumed) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles intents delivered to the already running activity. The library request is
        // honoured before any notification issue is handled.
        if (intent.getBooleanExtra("request_show_library", false)) {
            navigateToLibrary();
        }
        // Getting issueID from Intent object that is associated with notification. Fetching available meta data for
        // selected magazine and do appropriate action.
        String magazineID = intent.getStringExtra("issueID");
        if (!TextUtils.isEmpty(magazineID)) {
            // The receiver gets the same loading callback that onCreate sets.
            if (mNotificationResultReceiver == null) {
                mNotificationResultReceiver = new NotificationResultReceiver(this);
                mNotificationResultReceiver.setCallBack(mCallBack);
            }
            // Unlike onCreate, the issue ID is fetched here right away, passed in directly.
            mNotificationResultReceiver.getMagazineMetaData(magazineID);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_explore, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // With entries on the back stack, the home button pops one, restoring the
                // hamburger icon first when only one entry is left; with an empty stack it toggles
                // the sliding menu.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    checkAndSetHamburgerForIndex(1);
                    FragmentUtils.pop(this);
                } else {
                    toggle();
                }
                break;
            case R.id.menu_search:
                startSearchActivity();
                break;
            default:
                // Returning false lets other handlers process unknown menu items.
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Called before a pop: a count equal to equalIndex means the pop empties the stack, so the
     * hamburger icon returns and the title falls back to its initial value.
     */
    private void checkAndSetHamburgerForIndex(final int equalIndex) {
        if (getSupportFragmentManager().getBackStackEntryCount() == equalIndex) {
            setToolbarIcon(R.drawable.ic_hamburger);
            onToolbarTitleChanged(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Runs first on every back press, even when a dialog ends up handling it.
        checkAndSetHamburgerForIndex(1);
        boolean backPressEnabled = true;
        Fragment dialogHolderFragment = getSupportFragmentManager().findFragmentByTag("settings");
        Fragment childContentFragment = null;
        if (dialogHolderFragment != null) {
            childContentFragment = dialogHolderFragment.getChildFragmentManager().findFragmentByTag("dialog_content");
        }

        // The dialog's child content can veto closing by returning false from onBackPressed. A
        // holder without child content is removed at once. With no dialog and an empty back stack,
        // the task goes to the background instead of the activity finishing.
        if (childContentFragment != null) {
            if (childContentFragment instanceof IActivityCallbacks) {
                backPressEnabled = ((IActivityCallbacks) childContentFragment).onBackPressed();
            }
            if (backPressEnabled) {
                removeDialogFragment();
            }
        } else if (dialogHolderFragment != null) {
            removeDialogFragment();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onToolbarTitleChanged(String title) {
        // Only the first title is captured, even a null one; a null first title leaves the slot
        // open for the next call. Example: "Featured" first, then null, shows "Featured".
        if (mInitialToolbarName == null) {
            mInitialToolbarName = title;
        }
        // Multi-set apps always show the app name, whatever title is passed.
        if (isMultiSet) {
            title = mAppName;
        }
        tvToolBarTitle.setText(title != null ? title : mInitialToolbarName);
    }

    @Override
    public void onToolbarVisibilityChanged(boolean isVisible) {
        toolBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onToolbarSizeChanged(int width) {
        // New RelativeLayout params replace any earlier rules on the toolbar; width is applied as
        // given, height wraps content.
        toolBar.setLayoutParams(new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    private void setupToolbar() {
        toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setNavigationIcon(DrawableUtils.getDrawable(this, R.drawable.ic_hamburger));
        tvToolBarTitle = (TextView) findViewById(R.id.toolbar_title);
        // The built-in title is cleared so that only the custom title TextView shows text.
        getSupportActionBar().setTitle(null);
    }

    public void switchContent(Fragment fragment, int container, String fragmentTagName) {
        // The back stack is cleared before the replace so that old entries cannot pop back over
        // the new content. The title stays empty until the new fragment reports one, and the menu
        // closes with the icon reset to the hamburger.
        mContent = fragment;
        tvToolBarTitle.setText(null);
        FragmentUtils.popAll(this);
        FragmentUtils.replace(this, container, fragment, fragmentTagName);
        getSlidingMenu().showContent();
        setToolbarIcon(R.drawable.ic_hamburger);
    }

    @Override
    public void showDialog(DialogFragment fragment) {
        super.showDialog(fragment);
        // The menu is closed without animation so the dialog is not covered.
        getSlidingMenu().showContent(false);
    }

    @Override
    public void addDialogFragment(Fragment fragment, int direction, boolean isAddToBackStack) {
        // The menu is closed and locked while a dialog fragment is shown; removeDialogFragment
        // unlocks it again.
        super.addDialogFragment(fragment, direction, isAddToBackStack);

        if (getSlidingMenu() != null) {
            getSlidingMenu().showContent(false);
            getSlidingMenu().setSlidingEnabled(false);
        }
    }

    @Override
    public void removeDialogFragment() {
        super.removeDialogFragment();

        if (getSlidingMenu() != null) {
            getSlidingMenu().setSlidingEnabled(true);
        }
    }

    @Override
    public void showContent() {
        getSlidingMenu().showContent(false);
    }

    public void setToolbarIcon(@DrawableRes int drawableId) {
        toolBar.setNavigationIcon(DrawableUtils.getDrawable(this, drawableId));
    }

    final void restorePurchases() {
        // Throws IllegalArgumentException when the base64 string resource has no content, before
        // any billing work starts.
        String base64 = getString(R.string.base64);
        if (TextUtils.isEmpty(base64)) {
            throw new IllegalArgumentException("Provide valid base64 in R.string.base64 string resource");
        }
        mIabHelper = JaltetixApplication.getAppComponent().getIabHelper();
        // Setup is asynchronous; only a successful setup goes on to the inventory query, and a
        // failure is just logged.
        mIabHelper.startSetup(result -> {
            LogUtils.i("Iab: Setup finished.");
            if (!result.isSuccess()) {
                LogUtils.e("Iab: Problem setting up in-app billing: " + result);
            } else if (mIabHelper != null) {
                LogUtils.i("Iab: Setup successful. Querying inventory.");
                queryInventoryAsync();
            }
        });
    }

    private void queryInventoryAsync() {
        try {
            // After a successful query: if offline, the first-launch flag is set again so the
            // restore prompt returns on a later resume. With no purchases nothing happens. A known
            // user restores directly. Stored guest data marks the guest as existing and then
            // restores. Otherwise a guest account is created first.
            mIabHelper.queryInventoryAsync((queryResult, inventory) -> {
                LogUtils.i("Iab: Query inventory finished.");
                if (mIabHelper != null) {
                    if (queryResult.isFailure()) {
                        LogUtils.e("Iab: Failed to query inventory: " + queryResult);
                    } else {
                        LogUtils.i("Iab: Query inventory was successful.");

                        if (!NetworkUtils.isConnected()) {
                            SharedPreferenceUtils.putIsFirstTimeLaunched(true);
                            LogUtils.e("#841788: Unable to restore purchases on application first start - no internet connection");
                            return;
                        }
                        if (mRemoteApiManager == null) {
                            mRemoteApiManager = new RemoteApiManager();
                        }

                        List<Purchase> purchases = inventory.getAllPurchases();
                        if (purchases == null || purchases.isEmpty()) {
                            LogUtils.i("#841780: User tried restoring purchases, but owns no SKU.");
                            return;
                        }
                        mCallList = new ArrayList<>(2);

                        if (SharedPreferenceUtils.isExitsUser()) {
                            restorePurchase(purchases);
                        } else {
                            boolean isExistsGuestUser = SharedPreferenceUtils.isExistsGuestUserData();
                            if (isExistsGuestUser) {
                                SharedPreferenceUtils.putExistsGuestUser(true);
                                restorePurchase(purchases);
                            } else {
                                createGuestAccount(purchases);
                            }
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            LogUtils.e(e.getMessage());
        }
    }

    private void restorePurchase(final List<Purchase> purchases) {
        Call<RestorePurchase> call = mRemoteApiManager.restorePurchase(purchases);
        mCallList.add(call);
        call.enqueue(new Callback<RestorePurchase>() {
            @Override
            public void onResponse(Call<RestorePurchase> call, Response<RestorePurchase> response) {
                // A restore counts only with an HTTP success and a body flag equal to "1"; then a
                // toast shows and subscription info is reloaded. Other responses end silently.
                if (response != null && response.isSuccessful() && "1".equals(response.body().getRestorePurchase())) {
                    Toast.makeText(FragmentChangeActivity.this, R.string.restore_success, Toast.LENGTH_SHORT).show();
                    if (mAccountLogin == null) {
                        mAccountLogin = AccountLogin.getInstance();
                    }
                    mAccountLogin.loadSubscriptionInfo();
                }
            }

            @Override
            public void onFailure(Call<RestorePurchase> call, Throwable t) {
                LogUtils.e("#851861 Error performing restorePurchase(): " + t.getMessage());
            }
        });
    }

    private void createGuestAccount(final List<Purchase> purchases) {
        Call<CreateGuestAccountResponse> call = mRemoteApiManager.createGuestAccount();
        mCallList.add(call);
        call.enqueue(new Callback<CreateGuestAccountResponse>() {
            @Override
            public void onResponse(Call<CreateGuestAccountResponse> call, Response<CreateGuestAccountResponse> response) {
                if (response != null && response.isSuccessful()) {
                    CreateGuestAccountResponse guestAccountResponse = response.body();
                    // The new account ID is saved and the guest marked as existing before the
                    // restore is chained, so later restores take the guest-data branch.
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

    @Override
    public void checkMagazinePrivacy(IPrivateMagazineResultListener listener,
                                     String magID) {
        // A magazine opened before passes at once. Otherwise a password dialog is pushed onto the
        // back stack, but only when no settings holder is showing; if one is, the listener gets no
        // call.
        if (SharedPreferenceUtils.wasMagazineAccessed(magID)) {
            listener.onPrivateMagazinePasswordCheckSuccess();
        } else {
            if (FragmentUtils.findByTag(this, "settings") == null) {
                MagazinesPasswordFragment magazinesPasswordFragment = MagazinesPasswordFragment.newFragment(listener, magID);
                addDialogFragment(magazinesPasswordFragment,
                        0, true);
            }
        }
    }

    @Override
    public void navigateToLibrary() {

        // A content fragment that is not the library is replaced by a new one; a library that is
        // not visible is put back; in every case the library is then refreshed and its menu entry
        // selected.
        Fragment fr = FragmentUtils.findByTag(this, "content");
        if (!(fr instanceof MyLibraryFragment)) {
            fr = MyLibraryFragment.newFragment();
            FragmentUtils.replace(this, R.id.content_frame, fr, "content");
        } else if (!fr.isVisible()) {
            FragmentUtils.replace(this, R.id.content_frame, fr, "content");
        }
        if (fr instanceof MyLibraryFragment) {
            ((MyLibraryFragment) fr).refreshLibrary();
        }
        NavigationMenuFragment navMenuFr = (NavigationMenuFragment) FragmentUtils.findByTag(this, "navigation_menu");
        if (navMenuFr != null) {
            navMenuFr.setSelectedMenuPositionLibrary();
        }
    }

    /**
     * Shared by the receivers created in onCreate and onNewIntent, so both drive the same progress
     * overlay.
     */
    NotificationResultReceiver.CallBack mCallBack = new NotificationResultReceiver.CallBack() {
        @Override
        public void showLoading() {
            mProgressViewStub.showProgress();
        }

        @Override
        public void hideLoading() {
            mProgressViewStub.hideProgress();
        }
    };

    protected void initNotificationManager() {
        boolean enableNotifications = getResources().getBoolean(R.bool.enable_notifications);
        // Created once while notifications are enabled by resource; it is registered as the
        // messaging service's listener until removeNotificationManager.
        if (enableNotifications && mNotificationManager == null) {
            mNotificationManager = new NotificationManager(this);
            FirebaseMessagingService.setOnNotificationReceivedListener(mNotificationManager);
        }
    }

    protected void removeNotificationManager() {
        // The null check makes repeated calls harmless; the service listener is removed together
        // with the manager.
        if (mNotificationManager != null) {
            mNotificationManager.destroy();
            mNotificationManager = null;
            FirebaseMessagingService.removeNotificationReceiveListener();
        }
    }
}
