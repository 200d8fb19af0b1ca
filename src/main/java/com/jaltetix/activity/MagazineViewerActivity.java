/*
 * Hosts the magazine viewer fragment in one container and feeds it the magazine id, price,
 * subscription status, packages and store flags taken from the launch intent. For single_spread
 * layouts, onCreate forces portrait and stops early while the screen is still landscape.
 * mOnCreateIsComplete then makes onResume skip its setup, and onPause quietly tolerates the
 * receiver that was never registered. While resumed, a broadcast receiver forwards download
 * progress to the fragment. After layout, bitmaps of the content frame are posted and served over
 * RxBus until onStop clears them. The static store flag is shared by every instance and reset in
 * onDestroy.
 */
package com.jaltetix.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltetix.glide.utils.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.magazinedata.SubscriptionPackage;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.fragment.reader.MagazineViewerFragment;
import com.jaltetix.fragment.reader.PageFragment;
import com.jaltetix.fragment.reader.ShareFragment;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.interfaces.OnToolbarChangeListener;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.rx.RxBus;
import com.jaltetix.rx.RxEventsBox;
import com.jaltetix.utils.BitmapUtils;
import com.jaltetix.utils.DeviceUtils;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rx.functions.Action1;

/**
 * <p>
 * This Activity shows the Magazine Viewer Fragment.
 */
public class MagazineViewerActivity extends ParentSupportDialogActivity implements IShowLibrary, OnReTryConnectionListener,
        OnToolbarChangeListener, PageFragment.CallBack {
    /**
     * Request code used when launch is called with withResult set to true.
     */
    public static final int REQUEST_MAGAZINE_VIEWER = 1313;

    private MagazineViewerFragment magazineViewerFragment;
    /**
     * Static, so one value is shared by all instances. handleIntent, isStoredOnThisDevice and
     * changeMagazineStoreState write it, and onDestroy resets it to false. onBackPressed reads it
     * to decide whether page resources are released.
     */
    public static boolean storeOnThisDeviceState;
    private boolean storeMagazineXmlState;
    private TextView tvToolBarTitle;
    private String magazineId;
    private String paidProductType;
    private double inAppPrice;
    private String mSubscriptionStatus;
    private String mLayoutType;
    private TextView tvPercent;
    private ArrayList<SubscriptionPackage> iapSubscriptionPackages;

    private Handler mHandler = new Handler();
    /**
     * Starts true. It is set false when onCreate returns before building views, or when the
     * no-connection dialog is postponed in landscape. onResume checks it before registering the
     * receiver and the layout listener.
     */
    private boolean mOnCreateIsComplete = true;
    View mContentFrame;
    private ProgressViewStub mProgressViewStub;

    private FacebookCallback<Sharer.Result> mFacebookCallback;
    private CallbackManager mFacebookCallbackManager;

    /**
     * This receiver receives the newest download state of a magazine.<br>
     * If the download was canceled, a "not enough storage" dialog is shown.<br>
     * Otherwise the current download percent is passed to the magazine viewer fragment.
     */
    private BroadcastReceiver downloadMagazineStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cancel extra set to true takes priority, and no percent is read in that case.
            boolean isCanceled = intent.getBooleanExtra("cancel", false);
            if (isCanceled) {
                new MessageDialogFragment()
                        .setDialogType(JaltetixConsts.RED_DIALOG)
                        .setTitle(getString(R.string.not_enough_storage_header))
                        .setDescription(getString(R.string.not_enough_storage_msg))
                        .showDialog(getSupportFragmentManager());
            } else {
                // On this branch the extras bundle is assumed to be present. The percent is passed
                // on only once the fragment exists.
                String magazineId = intent.getExtras().getString("MAGAZINE_ID");
                float currentDownloadsPercent = intent.getExtras().getFloat("MAGAZINE_DOWNLOAD_PERCENT");
                if (magazineViewerFragment != null) {
                    magazineViewerFragment.updateCurrentMagazineDownloadsPercent(magazineId, currentDownloadsPercent);
                }
            }
        }
    };

    /**
     * Launch the activity
     *
     * @param context                 the context which makes the call
     * @param magazineId              the magazine id which point to the magazine
     * @param layoutType              the magazine type. For example: single_spread, double_spread
     * @param inAppPrice
     * @param subscriptionStatus
     * @param latestIssueState
     * @param iapSubscriptionPackages
     * @param withResult              if true the activity is started for result
     */
    public static void launch(Context context, String magazineId, String layoutType, double inAppPrice, String subscriptionStatus, int latestIssueState,
                               List<SubscriptionPackage> iapSubscriptionPackages,
                              boolean withResult) {
        // Passes an empty product type, which the full overload does not store, and no
        // forward-result flag.
        launch(context, magazineId, layoutType, inAppPrice, subscriptionStatus, latestIssueState, iapSubscriptionPackages, "", withResult, false);
    }

    public static void launch(Context context, String magazineId, String layoutType, double inAppPrice, String subscriptionStatus, int latestIssueState,
                              List<SubscriptionPackage> iapSubscriptionPackages, String paidProductType,
                              boolean withResult, boolean flagForward) {
        // The key spelling MAGAZINE_SUBSCTIPTION_STATUS must stay exactly as it is, because
        // handleIntent reads the same string back.
        Intent intent = new Intent(context, MagazineViewerActivity.class);
        intent.putExtra("MAGAZINE_ID", magazineId);
        intent.putExtra("MAGAZINE_LAYOUT_TYPE", layoutType);
        intent.putExtra("MAGAZINE_INAPP_PRICE", inAppPrice);
        intent.putExtra("MAGAZINE_SUBSCTIPTION_STATUS", subscriptionStatus);
        intent.putExtra("MAGAZINE_LATEST_ISSUE_STATE", latestIssueState);

        if (flagForward) {
            // With FLAG_ACTIVITY_FORWARD_RESULT, this viewer's result goes to the caller's own
            // caller instead of to the caller.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }

        if (!TextUtils.isEmpty(paidProductType)) {
            intent.putExtra("product_type", paidProductType);
        }

        // The list must be an ArrayList or null, because the cast throws ClassCastException for
        // any other List implementation.
        intent.putParcelableArrayListExtra("MAGAZINE_IAP_SUBSCRIPTION_PACKAGES", (ArrayList<SubscriptionPackage>) iapSubscriptionPackages);
        // Starting for a result requires the context to be an Activity; any other Context makes
        // the cast throw.
        if (withResult) {
            ((Activity) context).startActivityForResult(intent, REQUEST_MAGAZINE_VIEWER);
        } else {
            context.startActivity(intent);
        }
    }


    /**
     * Launch magazine viewer activity
     *
     * @param context
     * @param magazineId             magazine id
     * @param layoutType             the magazine layout type. For example: single_spread, double_spread
     * @param storeOnThisDeviceState whether the magazine is stored on this device
     * @param storeMagazineXmlState  whether the magazine xml should be stored
     */
    public static void launch(Context context,
                              String magazineId,
                              String layoutType, boolean storeOnThisDeviceState,
                              boolean storeMagazineXmlState) {

        // This overload puts no price, status or packages into the intent, so handleIntent falls
        // back to 0.0 for the price and null for the others.
        Intent intent = new Intent(context, MagazineViewerActivity.class);
        intent.putExtra("MAGAZINE_ID", magazineId);
        intent.putExtra("MAGAZINE_LAYOUT_TYPE", layoutType);
        intent.putExtra("STORE_ON_THIS_DEVICE", storeOnThisDeviceState);
        intent.putExtra("STORE_MAGAZINE_XML", storeMagazineXmlState);
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // LIFECYCLE Method Start --------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutType = getIntent().getStringExtra("MAGAZINE_LAYOUT_TYPE");

        // In single_spread mode, a landscape pass requests portrait and returns before
        // setContentView. No fragment, toolbar or Facebook callback is created on that pass.
        if (!TextUtils.isEmpty(mLayoutType) && "single_spread".equals(mLayoutType)) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (DeviceUtils.isLandscape(this)) {
                mOnCreateIsComplete = false;
                return;
            }
        }

        setContentView(R.layout.container_layout);

        mContentFrame = findViewById(R.id.fragment_container);
        FrameLayout layoutRoot = (FrameLayout) findViewById(R.id.layout_root);
        mProgressViewStub = ProgressViewStub.create(layoutRoot);

        setupToolbar();
        // handleIntent resets the static store flag from the extra, which defaults to false. Any
        // value left by an earlier instance is therefore overwritten here.
        handleIntent();
        // A deep-link issueID extra, when present, overrides the MAGAZINE_ID read by handleIntent.
        String idFromDeeplink = getIntent().getStringExtra("issueID");
        if (idFromDeeplink != null) {
            magazineId = idFromDeeplink;
        }
        // Only a false flag triggers the lookup. isStoredOnThisDevice also writes the result back
        // into the static field.
        if (!storeOnThisDeviceState) {
            storeOnThisDeviceState = isStoredOnThisDevice(magazineId);
        }

        displayMagazineViewerFragment();
        initFacebookCallback();
        // The fragment is never null at this point, because displayMagazineViewerFragment either
        // finds it or creates it.
        if (magazineViewerFragment.isInProgress()) mProgressViewStub.showProgress();
    }

    private void displayMagazineViewerFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag reuses the instance the FragmentManager restored after
        // recreation, so the setters below run only for a fresh fragment.
        magazineViewerFragment = (MagazineViewerFragment) fm.findFragmentByTag("magazineviewer");

        //only if the Fragment is null we should init it
        if (magazineViewerFragment == null) {
            magazineViewerFragment = new MagazineViewerFragment()
                    .setMagazineId(magazineId)
                    .setInAppPrice(inAppPrice)
                    .setSubscriptionStatus(mSubscriptionStatus)
                    .setIapSubscriptionPackages(iapSubscriptionPackages)
                    .setStoreMagazineXmlState(storeMagazineXmlState);
            // commitAllowingStateLoss lets the replace go ahead even after the state has been
            // saved. The cost is that the transaction may be lost if the activity is then
            // restored.
            fm.beginTransaction().replace(R.id.fragment_container, magazineViewerFragment, "magazineviewer").commitAllowingStateLoss();

        }
    }

    /**
     * Must run before displayMagazineViewerFragment, because the fragment setters read the fields
     * filled here.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        magazineId = intent.getStringExtra("MAGAZINE_ID");
        paidProductType = intent.getStringExtra("product_type");
        inAppPrice = intent.getDoubleExtra("MAGAZINE_INAPP_PRICE", 0.0);
        mSubscriptionStatus = intent.getStringExtra("MAGAZINE_SUBSCTIPTION_STATUS");
        iapSubscriptionPackages = intent.getParcelableArrayListExtra("MAGAZINE_IAP_SUBSCRIPTION_PACKAGES");
        storeOnThisDeviceState = intent.getBooleanExtra("STORE_ON_THIS_DEVICE", false);
        storeMagazineXmlState = intent.getBooleanExtra("STORE_MAGAZINE_XML", false);
    }

    @Override
    public void onReTry() {
        // When there is no connection, or no fragment exists yet, control falls through to the
        // no-connection dialog.
        if (NetworkUtils.isConnected()) {
            // A phone showing a layout other than single_spread is released from portrait. If it
            // is still landscape, the retry is dropped for this pass.
            if (DeviceMetricsUtils.isPhone() && !TextUtils.isEmpty(mLayoutType) && !"single_spread".equals(mLayoutType)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (DeviceUtils.isLandscape(this)) {
                    return;
                }
            }
            if (magazineViewerFragment != null) {
                magazineViewerFragment.setNeedRequestForNetworkDialog(false);
                magazineViewerFragment.requestMobileFull();
                return;
            }
        }
        showNoConnectionDialog();
    }

    @Override
    public void showNoConnectionDialog() {
        // On phones the dialog is shown only in portrait. In landscape the request is handed to
        // the fragment as a flag, and mOnCreateIsComplete is cleared.
        if (DeviceMetricsUtils.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (DeviceUtils.isLandscape(this)) {
                mOnCreateIsComplete = false;
                magazineViewerFragment.setNeedRequestForNetworkDialog(true);
                return;
            }
        }
        // Any dialog already showing under the same tag is removed first, so at most one
        // no-connection dialog is shown.
        FragmentUtils.removeByTag(this, NoConnectionDialog.TAG, true);
        FragmentUtils.showDialog(this, NoConnectionDialog.newFragment(this), NoConnectionDialog.TAG);

        mProgressViewStub.hideProgress();
    }

    @Override
    public void onDismiss() {
        // Dismissing the no-connection dialog leaves the viewer and returns to the library.
        navigateToLibrary();
    }

    /**
     * Create an image from the Activity
     *
     * @return bitmap of the content frame
     */
    public Bitmap getFrameView() {
        // Requires mContentFrame, which is null if onCreate returned early.
        return BitmapUtils.loadViewBitmap(mContentFrame);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any pending postScreenshotEvent posts, so no screenshot is taken after the
        // activity stops.
        mHandler.removeCallbacksAndMessages(null);
        // Removes the ReceiverEvent subscription, which is added again after the next layout that
        // follows onResume.
        RxBus.getDefault().unRegisterAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mOnCreateIsComplete) {
            String packageName = getPackageName();

            // The action is built from the application's package name. For example, a package
            // named a.b listens for a.b.UPDATE_MAGAZINE_STATE_ACTION.
            IntentFilter intentFilter = new IntentFilter(packageName + ".UPDATE_MAGAZINE_STATE_ACTION");
            registerReceiver(downloadMagazineStateReceiver, intentFilter);

            initDrawViewEvent();
        }
    }

    /**
     * Runs only from onResume after a complete onCreate, because it needs mContentFrame.
     */
    private void initDrawViewEvent() {
        // The listener removes itself on its first layout pass, so each resume takes one
        // screenshot and leaves one registration.
        mContentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                mContentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Queues the first PostUpdateEvent as soon as the frame has been laid out.
                updateViewWish(0);

                // Answers each ReceiverEvent with a fresh bitmap of the content frame. A resume
                // without a stop would otherwise add a second registration beside the first.
                RxBus.getDefault().unRegisterAll(MagazineViewerActivity.this);
                RxBus.getDefault().register(RxEventsBox.ReceiverEvent.class, new Action1() {
                    @Override
                    public void call(Object o) {
                        RxEventsBox.ReceiverEvent event = (RxEventsBox.ReceiverEvent) o;
                        event.mGetter.setScreenShot(getFrameView());
                    }
                });
            }
        });
    }

    /**
     * Even a delay of 0 posts to the end of the handler queue, so the screenshot never runs inside
     * the current call.
     */
    @Override
    public void updateViewWish(long delay) {
        // put this operation into queue
        // operation will run after delay time, not immediately
        mHandler.postDelayed(() -> postScreenshotEvent(), delay);
    }

    @Override
    public void showProgress() {
        mProgressViewStub.showProgress();
    }

    @Override
    public void hideProgress() {
        mProgressViewStub.hideProgress();
    }

    final void postScreenshotEvent() {
        // The event carries a supplier rather than a bitmap, so the frame is captured only when a
        // subscriber invokes it.
        RxBus.getDefault().post(new RxEventsBox.PostUpdateEvent(() -> getFrameView()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Registration is skipped when onCreate ended early, and unregistering a receiver that
            // was never registered throws IllegalArgumentException. That exception is swallowed
            // here.
            unregisterReceiver(downloadMagazineStateReceiver);
        } catch (Exception ex) {

        }

    }

    // ---------------------------------------------------------------------------------------------
    // LIFECYCLE Method End ----------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHomeSelected;
        // The toolbar's up button, shown as a close icon, is routed through the same back logic as
        // the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            isHomeSelected = true;
            onBackPressed();
        } else {
            isHomeSelected = super.onOptionsItemSelected(item);
        }
        return isHomeSelected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 10001 is forwarded to the viewer fragment with any result code.
        if (requestCode == 10001) {
            magazineViewerFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1414 && resultCode == RESULT_OK) {
            magazineViewerFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("share");

            if (currentFragment != null) {
                ShareFragment shareFragment = (ShareFragment) currentFragment;
                shareFragment.onActivityResult(requestCode, resultCode, data);
            }

        }
        // The Facebook manager sees every result, in addition to whichever fragment the branch
        // above chose.
        if (mFacebookCallbackManager != null) {
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        Fragment dialogFragment = null;

        // A dialog_content child of the settings fragment takes the back press first. The
        // activity's own back handling does not run in that case.
        Fragment visibleFrag = getSupportFragmentManager().findFragmentByTag("settings");
        if (visibleFrag != null) {
            dialogFragment = visibleFrag.getChildFragmentManager().findFragmentByTag("dialog_content");
        }

        if (dialogFragment != null) {

            boolean isCanBeHandledByFragment = true;
            // A dialog that does not implement IActivityCallbacks is always removed. One that does
            // is removed only if its onBackPressed returns true.
            if (dialogFragment instanceof IActivityCallbacks) {
                isCanBeHandledByFragment = ((IActivityCallbacks) dialogFragment).onBackPressed();
            }
            if (isCanBeHandledByFragment) {
                removeDialogFragment();
            }
            return;
        }

        // Returns the paid product type to the caller as RESULT_OK. Without a product type, no
        // result is set.
        if (!TextUtils.isEmpty(paidProductType)) {
            Intent i = new Intent();
            i.putExtra("product_type", paidProductType);
            setResult(Activity.RESULT_OK, i);
        }

        Fragment fragment = getVisibleFragment();
        if (fragment instanceof PageFragment) {
            // Leaving a page of a magazine that is not stored on the device drops the waiting
            // magazine and the Glide page loader.
            if (!storeOnThisDeviceState) {
                MagazineResourceManager.getInstance().removeWaitingMagazine();
                //Release the image loading resources of the pages
                Glide.with(JaltetixApplication.getContext(), 2).onDestroy();
            }
        }

        // The fragment is read again after super.onBackPressed, so that the title matches whatever
        // became visible.
        super.onBackPressed();

        fragment = getVisibleFragment();
        if (fragment instanceof MagazineViewerFragment || fragment instanceof PageFragment) {
            magazineViewerFragment.showMagazineViewerTitle();
        } else if (fragment instanceof ShareFragment) {
            ((ShareFragment) fragment).showShareTitle();
        }
    }

    @Override
    public void onDestroy() {
        // Resets the shared static flag so the next instance starts from its own intent.
        storeOnThisDeviceState = false;

        super.onDestroy();
    }

    public Fragment getVisibleFragment(){
        FragmentManager fragmentManager = MagazineViewerActivity.this.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();

        Fragment visibleFragment = null;
        if(fragments != null){
            // Scans every fragment and keeps the last visible one in list order. It returns null
            // if none is visible.
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible())
                    visibleFragment = fragment;
            }
        }

        return visibleFragment;
    }


    /**
     * Setup the Magazine Viewer Activity's toolbar.
     **/
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvToolBarTitle = (TextView) findViewById(R.id.tv_title);
        tvToolBarTitle.setTextColor(Color.WHITE);
        tvPercent = (TextView) findViewById(R.id.tv_percent);
        tvPercent.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        // The up arrow is replaced by a close icon. onOptionsItemSelected handles it as a back
        // press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

    }

    /**
     * <p>
     * Change the store state of the current magazine<br>
     * Set storeMagazineXmlState to true<br>
     * Set storeOnThisDeviceState to true
     */
    public void changeMagazineStoreState() {
        // With both flags true, a later back press from a page keeps the waiting magazine and its
        // image loader.
        storeMagazineXmlState = true;
        storeOnThisDeviceState = true;
    }

    /**
     * Check is the magazine stored on this device
     *
     * @param magazineId the magazine id
     * @return true if magazine stored on this device, else false
     */
    private boolean isStoredOnThisDevice(String magazineId) {
        Set<String> onThisDeviceIdList = MagazineResInfo.getInstance().getOnThisDeviceIds();
        // Besides returning the result, this assigns it to the shared static flag.
        storeOnThisDeviceState = onThisDeviceIdList.contains(magazineId);
        return storeOnThisDeviceState;
    }

    @Override
    public void onTitleChanged(String title) {
        tvToolBarTitle.setText(title);
    }

    @Override
    public void onPercentVisibilityChanged(boolean isVisible) {
        // INVISIBLE keeps the percent view's space in the toolbar, so the title does not shift.
        tvPercent.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void navigateToLibrary() {
        Intent intent = new Intent(this, FragmentChangeActivity.class);
        intent.putExtra("request_show_library", true);
        // CLEAR_TOP closes the activities above an existing library activity, and finish removes
        // this viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        finish();
    }

    private void initFacebookCallback() {
        mFacebookCallbackManager = CallbackManager.Factory.create();
        // All three outcomes hide the progress view, and only an error also shows its message as a
        // toast.
        mFacebookCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                mProgressViewStub.hideProgress();
            }

            @Override
            public void onCancel() {
                mProgressViewStub.hideProgress();
            }

            @Override
            public void onError(FacebookException e) {
                mProgressViewStub.hideProgress();
                Toast.makeText(MagazineViewerActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Returns null until onCreate has gone past its early return and called initFacebookCallback.
     */
    @Nullable
    public CallbackManager getFacebookCallbackManager() {
        return mFacebookCallbackManager;
    }

    @Nullable
    public FacebookCallback<Sharer.Result> getFacebookCallback() {
        return mFacebookCallback;
    }
}
