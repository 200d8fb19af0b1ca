package com.jaltetix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.data.accountSettings.CreateGuestAccountResponse;
import com.jaltetix.data.inapppurchase.RestorePurchase;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.SubscriptionPackage;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.BuyMagazineFragment;
import com.jaltetix.fragment.NavigationMenuFragment;
import com.jaltetix.fragment.settings.utils.AccountLogin;
import com.jaltetix.interfaces.IActivityCallbacks;
import com.jaltetix.interfaces.OnSubscriptionListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.rx.RxBus;
import com.jaltetix.rx.RxEventsBox;
import com.jaltetix.utils.BitmapUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.billing.IabHelper;
import com.jaltetix.utils.billing.Purchase;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import rx.functions.Action1;

/**
 * The purchase screen: hosts {@link BuyMagazineFragment} as the first page of a dialog holder in
 * the subscription direction, hands activity results (the purchase flow, Facebook, Twitter) to the
 * pages, and returns the bought product type ("product_type") to the screen that opened it, or
 * opens the bought issue in the reader.
 */
public class SubscribeActivity extends ParentSupportDialogActivity implements OnSubscriptionListener {

    /** The request code under which the screen is opened for a result. */
    public static final int REQUEST_SUBSCRIBE = 1414;

    private static final int RC_PURCHASE = 10001;
    private static final String EXTRA_MAGAZINE = "extra_magazine";
    private static final String EXTRA_DIRECTION_FROM = "extra_direction_from";

    private View mDialogFrame;
    private IabHelper mIabHelper;
    private RemoteApiManager mRemoteApiManager;
    private final List<Call> mCallList = new ArrayList<>();

    /**
     * Opens the purchase screen for a magazine.
     *
     * @param directionFrom 1 from the reader, 2 from a list: where to go after a purchase
     * @param withResult    open for a result (request code 1414); context must then be an Activity
     */
    public static void launch(Context context, Magazine magazine, int directionFrom, boolean withResult) {
        Intent intent = new Intent(context, SubscribeActivity.class);
        intent.putExtra(EXTRA_MAGAZINE, magazine);
        intent.putExtra(EXTRA_DIRECTION_FROM, directionFrom);
        if (withResult) {
            ((Activity) context).startActivityForResult(intent, REQUEST_SUBSCRIBE);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        mDialogFrame = findViewById(R.id.dialog_frame);

        // On tablets the dialog holder stays hidden until a picture of the screen behind it
        // arrives; this screen supplies it.
        if (DeviceMetricsUtils.isTablet()) {
            RxBus.getDefault().register(RxEventsBox.ReceiverEvent.class, new Action1<RxEventsBox.ReceiverEvent>() {
                @Override
                public void call(RxEventsBox.ReceiverEvent event) {
                    event.mGetter.setScreenShot(getFrameView());
                }
            });
        }

        if (savedInstanceState == null) {
            Magazine magazine = getIntent().getParcelableExtra(EXTRA_MAGAZINE);
            int directionFrom = getIntent().getIntExtra(EXTRA_DIRECTION_FROM, 0);
            ArrayList<SubscriptionPackage> packages = magazine.getIapSubscriptionPackages();
            addDialogFragment(BuyMagazineFragment.newFragment(magazine, magazine.getInAppPrice(),
                    directionFrom, packages), NavigationMenuFragment.SUBSCRIPTION_DIRECTION, false);
        }
    }

    private Bitmap getFrameView() {
        Bitmap screenShot = BitmapUtils.loadViewBitmap(mDialogFrame);
        if (screenShot == null) {
            screenShot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            screenShot.eraseColor(ContextCompat.getColor(this, R.color.subscribe_background));
        }
        return screenShot;
    }

    @Override
    protected void onDestroy() {
        for (Call call : mCallList) {
            call.cancel();
        }
        if (mIabHelper != null) {
            mIabHelper.disposeWhenFinished();
            mIabHelper = null;
        }
        RxBus.getDefault().unRegisterAll(this);
        super.onDestroy();
    }

    /**
     * The purchase flow's result goes to the purchase page; any other result (Facebook, Twitter)
     * to the page shown in the dialog holder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean consumed = false;
        Fragment holder = getSupportFragmentManager().findFragmentByTag("settings");
        if (holder != null) {
            Fragment page = holder.getChildFragmentManager().findFragmentByTag("dialog_content");
            if (requestCode == RC_PURCHASE && page instanceof BuyMagazineFragment) {
                page.onActivityResult(requestCode, resultCode, data);
                consumed = true;
            } else if (holder instanceof IActivityCallbacks) {
                consumed = ((IActivityCallbacks) holder).onDelegateActivityResult(requestCode, resultCode, data);
            }
        }
        if (!consumed) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The shown page may refuse Back; otherwise Back closes the screen.
     */
    @Override
    public void onBackPressed() {
        Fragment holder = getSupportFragmentManager().findFragmentByTag("settings");
        if (holder != null) {
            Fragment page = holder.getChildFragmentManager().findFragmentByTag("dialog_content");
            if (page instanceof IActivityCallbacks && !((IActivityCallbacks) page).onBackPressed()) {
                return;
            }
        }
        finish();
    }

    @Override
    public void navigateFromSubscription(String magazineId, String layoutType, double inAppPrice,
                                         String subscriptionStatus, int latestIssueState,
                                         ArrayList<SubscriptionPackage> packages, String productType) {
        // The reader's result ("product_type") goes straight to the screen that opened this one.
        MagazineViewerActivity.launch(this, magazineId, layoutType, inAppPrice, subscriptionStatus,
                latestIssueState, packages, productType, false, true);
        finish();
    }

    @Override
    public void navigateFromReader(String productType) {
        Intent result = new Intent();
        result.putExtra(BuyMagazineFragment.PAID_PRODUCT_TYPE, productType);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Restores the purchases that Play reports as owned with the publisher: for the user, the
     * stored guest, or a guest account created for it.
     */
    public void restorePurchases() {
        String base64 = getString(R.string.base64);
        if (TextUtils.isEmpty(base64)) {
            throw new IllegalArgumentException("Provide valid base64 in R.string.base64 string resource");
        }
        if (mIabHelper != null) {
            mIabHelper.disposeWhenFinished();
        }
        mIabHelper = JaltetixApplication.getAppComponent().getIabHelper();
        mIabHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                LogUtils.e("Iab: Problem setting up in-app billing: " + result);
            } else if (mIabHelper != null) {
                queryInventory();
            }
        });
    }

    private void queryInventory() {
        try {
            mIabHelper.queryInventoryAsync((result, inventory) -> {
                if (mIabHelper == null) {
                    return;
                }
                if (result.isFailure()) {
                    LogUtils.e("Iab: Failed to query inventory: " + result);
                    return;
                }
                if (!NetworkUtils.isConnected()) {
                    LogUtils.e("Unable to restore purchases: no internet connection");
                    return;
                }
                List<Purchase> purchases = inventory.getAllPurchases();
                if (purchases.isEmpty()) {
                    LogUtils.i("User tried restoring purchases, but owns no SKU.");
                    return;
                }
                if (mRemoteApiManager == null) {
                    mRemoteApiManager = new RemoteApiManager();
                }
                if (SharedPreferenceUtils.isExitsUser()) {
                    restorePurchase(purchases);
                } else if (SharedPreferenceUtils.isExistsGuestUserData()) {
                    SharedPreferenceUtils.putExistsGuestUser(true);
                    restorePurchase(purchases);
                } else {
                    createGuestAccount(purchases);
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            LogUtils.e(e.getMessage());
        }
    }

    private void restorePurchase(List<Purchase> purchases) {
        Call<RestorePurchase> call = mRemoteApiManager.restorePurchase(purchases);
        mCallList.add(call);
        call.enqueue(new Callback<RestorePurchase>() {
            @Override
            public void onResponse(Call<RestorePurchase> call, Response<RestorePurchase> response) {
                if (response != null && response.isSuccessful() && response.body() != null
                        && RemoteApiManager.RESTORE_SUCCESS_STATE.equals(response.body().getRestorePurchase())) {
                    Toast.makeText(SubscribeActivity.this, R.string.restore_success, Toast.LENGTH_SHORT).show();
                    AccountLogin.getInstance().loadSubscriptionInfo();
                } else {
                    LogUtils.e("Error restoring purchases when performing RESTOREPURCHASES");
                }
            }

            @Override
            public void onFailure(Call<RestorePurchase> call, Throwable t) {
                LogUtils.e("Error performing restorePurchase(): " + t.getMessage());
            }
        });
    }

    private void createGuestAccount(List<Purchase> purchases) {
        Call<CreateGuestAccountResponse> call = mRemoteApiManager.createGuestAccount();
        mCallList.add(call);
        call.enqueue(new Callback<CreateGuestAccountResponse>() {
            @Override
            public void onResponse(Call<CreateGuestAccountResponse> call, Response<CreateGuestAccountResponse> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    SharedPreferenceUtils.putGuestUserData(response.body().getAccountID(), true);
                    SharedPreferenceUtils.putExistsGuestUser(true);
                    restorePurchase(purchases);
                }
            }

            @Override
            public void onFailure(Call<CreateGuestAccountResponse> call, Throwable t) {
                LogUtils.e("Error creating guest account: " + t.getMessage());
            }
        });
    }
}
