/*
 * Base class for dialogs that use in-app billing through IabHelper. startSetup creates the helper
 * and starts setup; a successful setup queries the inventory, which reaches subclasses through
 * onInventoryReceived. buy launches a purchase and stores its payload. The purchase listener
 * either maps a failure code to one of the error callbacks or checks the payload before calling
 * onPurchaseSuccess, and consume reports through onConsumeFinished. Each listener returns early
 * once mBillingHelper is null, which onDestroy sets when the activity is finishing.
 */
package com.jaltetix.fragment.dialog;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jaltetix.R;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.settings.DialogParentFragment;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.billing.IabHelper;
import com.jaltetix.utils.billing.IabResult;
import com.jaltetix.utils.billing.Inventory;
import com.jaltetix.utils.billing.Purchase;

import java.util.List;

public abstract class BillingDialogFragment extends DialogParentFragment {

    /**
     * Null until startSetup runs and again after onDestroy disposes it; isSubscriptionSupported,
     * the three-argument buy, both query methods and consume use it without a check, so startSetup
     * must be called first.
     */
    protected IabHelper mBillingHelper;

    private final IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            LogUtils.i("Iab: Setup finished.");

            // A failed setup only logs, so no inventory query follows and subclasses get no
            // callback.
            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                LogUtils.e("Iab: Problem setting up in-app billing: " + result);
                return;
            }

            // The helper may have been disposed while setup was running.
            if (mBillingHelper == null) return;

            // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
            LogUtils.i("Iab: Setup successful. Querying inventory.");

            query();
        }
    };

    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogUtils.i("Iab: Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mBillingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                LogUtils.e("Iab: Failed to query inventory: " + result);
                return;
            }

            LogUtils.i("Iab: Query inventory was successful.");
            onInventoryReceived(inventory);
        }

    };

    /**
     * Verifies the developer payload of a purchase.
     */
    protected boolean verifyDeveloperPayload(Purchase purchase) {
        // Returns false for a null purchase, a null payload or a mismatch; because &&
        // short-circuits, getBillingPayloadAndRemove is reached only when both are non-null.
        return purchase != null && purchase.getDeveloperPayload() != null
                && purchase.getDeveloperPayload().equals(SharedPreferenceUtils.getBillingPayloadAndRemove());
    }

    /**
     * Callback that notifies when a purchase is finished.
     */
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogUtils.i("Aib: Purchase finished: " + result + ", purchase: " + purchase);

            // Returns silently once the helper has been disposed.
            if (mBillingHelper == null) return;

            if (result.isFailure()) {
                // onPurchaseFailure runs for every failure, before the response code chooses a
                // more specific callback.
                onPurchaseFailure();
                LogUtils.e("Aib: Error purchasing: " + result);

                // For example, response 7 calls onPurchaseFailure and then onItemAlreadyOwned,
                // while 1 or -1005 stop after onPurchaseFailure; any code not listed goes to
                // onError.
                switch (result.getResponse()) {
                    case 0: // BILLING_RESPONSE_RESULT_OK
                    case 1: // BILLING_RESPONSE_RESULT_USER_CANCELED
                    case -1005: // IABHELPER_USER_CANCELLED
                        return;
                    case 5: // BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
                        onDeveloperError();
                        break;
                    case 7: // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                        onItemAlreadyOwned();
                        break;
                    default:
                        onError();
                }

                return;
            }

            // A successful result whose payload does not match the stored one is logged and
            // dropped, with no callback.
            if (!verifyDeveloperPayload(purchase)) {
                LogUtils.e("Aib: Error purchasing. Authenticity verification failed.");
                return;
            }

            LogUtils.i("Aib: Purchase successful.");
            onPurchaseSuccess(purchase);
        }
    };

    /**
     * Callback that notifies when a consumption is finished.
     */
    private final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtils.i("Iab: Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Have we been disposed of in the meantime? If so, quit.
            if (mBillingHelper == null) return;

            if (result.isSuccess()) {
                LogUtils.i("Iab: Consumption successful. Provisioning.");
                // Both outcomes reach the subclass, and the boolean tells them apart.
                BillingDialogFragment.this.onConsumeFinished(purchase, true);
            } else {
                LogUtils.e("Iab: Error while consuming: " + result);
                BillingDialogFragment.this.onConsumeFinished(purchase, false);
            }
        }
    };

    protected boolean isSubscriptionSupported() {
        return mBillingHelper.subscriptionsSupported();
    }

    /**
     * Unlike the four-argument overload, this one does not check setup state and shows no dialog
     * on failure.
     */
    protected void buy(@NonNull String sku, int requestCode, @Nullable String payload) {
        try {
            mBillingHelper.launchPurchaseFlow(getActivity(), sku,
                    requestCode, mPurchaseFinishedListener, payload);
            // The payload is stored only if the launch did not throw, since it follows the launch
            // inside the try; verifyDeveloperPayload later compares against it.
            SharedPreferenceUtils.putBillingPayload(payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            LogUtils.e("Iab: " + e.getMessage());
        }
    }

    protected void buy(@NonNull String sku, String itemType, int requestCode, @Nullable String payload) {
        try {
            // A null helper or unfinished setup shows the error dialog instead of launching.
            if (mBillingHelper == null || !mBillingHelper.isSetupDone()) {
                LogUtils.e("Iab Error: mBillingHelper setup hasn't done or null");
                showBuyMagazineErrorDialog();
                return;
            }
            // The argument after itemType is passed as null.
            mBillingHelper.launchPurchaseFlow(getActivity(), sku, itemType, null,
                    requestCode, mPurchaseFinishedListener, payload);
            SharedPreferenceUtils.putBillingPayload(payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            LogUtils.e("Iab: " + e.getMessage());
            // Another async operation already in progress also ends in the error dialog.
            showBuyMagazineErrorDialog();
        }
    }

    protected void query() {
        try {
            mBillingHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            LogUtils.e(e.getMessage());
        }
    }

    protected void query(List<String> moreItems, List<String> moreSubs) {
        try {
            // Asks for extra item and subscription ids beyond the default inventory query.
            mBillingHelper.queryInventoryAsync(true, moreItems, moreSubs, mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            LogUtils.e(e.getMessage());
        }
    }

    protected void consume(@NonNull Purchase purchase) {
        try {
            mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            LogUtils.e("Iab: " + e.getMessage());
        }
    }

    protected void startSetup() {
        //base64 key for initialising setup
        String base64 = getString(R.string.base64);
        // An empty key resource fails fast with IllegalArgumentException, before any helper is
        // created.
        if (TextUtils.isEmpty(base64)) {
            throw new IllegalArgumentException("Provide valid base64 in R.string.base64 string resource");
        }
        mBillingHelper = new IabHelper(getContext(), base64);

        // enable debug logging
        mBillingHelper.enableDebugLogging(LogUtils.IS_DEBUGGABLE);
        // Setup runs asynchronously; its result arrives in mOnIabSetupFinishedListener, which
        // starts the inventory query.
        mBillingHelper.startSetup(mOnIabSetupFinishedListener);
    }

    private void showBuyMagazineErrorDialog(){
        // Skipped when no activity is attached, since the dialog needs its fragment manager.
        if (getActivity() != null) {
            String messageText = getString(R.string.buy_magazine_error_message);
            String titleText = getString(R.string.error);
            // The unique tag is the canonical name of the runtime subclass, because getClass()
            // returns the concrete class.
            new MessageDialogFragment()
                    .setDialogType(1)
                    .setTitle(titleText)
                    .setDescription(messageText)
                    .setUniqueTag(getClass().getCanonicalName())
                    .setFirstButtonText(getString(R.string.ok))
                    .showDialog(getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is disposed only when the activity is finishing; otherwise it is kept.
        // Setting the field to null makes pending listeners return early.
        if (mBillingHelper != null && getActivity().isFinishing()) {
            mBillingHelper.disposeWhenFinished();
            mBillingHelper = null;
        }
    }

    /**
     * A callback method, which will be called when an inventory is successfully received.
     */
    protected abstract void onInventoryReceived(Inventory inventory);

    /**
     * A callback method, which will be called when a purchase is successful.
     */
    protected abstract void onPurchaseSuccess(Purchase purchase);

    /**
     * A callback method, which will be called when a purchase failed.
     */
    protected void onPurchaseFailure() {
    }

    /**
     * A callback method, which will be called when a consumption finished.
     */
    protected abstract void onConsumeFinished(Purchase purchase, boolean success);

    /**
     * A callback method, which will be called when an item is already owned by a user.
     */
    protected abstract void onItemAlreadyOwned();

    /**
     * A callback method, which will be called when a developer error occurred.
     */
    protected abstract void onDeveloperError();

    /**
     * A callback method, which will be called when a general error occurred.
     */
    protected abstract void onError();


    /**
     * Empty implementations of every abstract callback, so the base setup, purchase and
     * error-dialog behaviour can be used without handling any result.
     */
    public static class SimpleBillingDialogFragment extends BillingDialogFragment {
        @Override
        protected void onInventoryReceived(Inventory inventory) {
        }

        @Override
        protected void onPurchaseSuccess(Purchase purchase) {
        }

        @Override
        protected void onConsumeFinished(Purchase purchase, boolean success) {
        }

        @Override
        protected void onItemAlreadyOwned() {
        }

        @Override
        protected void onDeveloperError() {
        }

        @Override
        protected void onError() {
        }
    }
}
