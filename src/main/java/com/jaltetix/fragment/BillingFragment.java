package com.jaltetix.fragment;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.jaltetix.R;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.billing.IabHelper;
import com.jaltetix.utils.billing.IabResult;
import com.jaltetix.utils.billing.Inventory;

/**
 * A plain fragment that sets up in-app billing and, once it is set up, queries the purchases the
 * user owns and hands them to {@link #onInventoryReceived(Inventory)}: the counterpart of
 * BillingDialogFragment for screens that are not dialog pages (the side menu's restore).
 */
public abstract class BillingFragment extends Fragment {

    protected IabHelper mBillingHelper;

    private final IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            LogUtils.i("Iab: Setup finished.");
            if (!result.isSuccess()) {
                LogUtils.e("Iab: Problem setting up in-app billing: " + result);
                return;
            }
            // mBillingHelper is nulled in onDestroy, so a late callback does nothing.
            if (mBillingHelper == null) return;
            LogUtils.i("Iab: Setup successful. Querying inventory.");
            query();
        }
    };

    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogUtils.i("Iab: Query inventory finished.");
            if (mBillingHelper == null) return;
            if (result.isFailure()) {
                LogUtils.e("Iab: Failed to query inventory: " + result);
                return;
            }
            LogUtils.i("Iab: Query inventory was successful.");
            onInventoryReceived(inventory);
        }
    };

    protected void query() {
        try {
            mBillingHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * Sets up a new billing helper (dropping the previous one), then queries the inventory.
     */
    protected void startSetup() {
        String base64 = getString(R.string.base64);
        // Setup needs the key resource; an empty value fails immediately instead of creating the
        // helper.
        if (TextUtils.isEmpty(base64)) {
            throw new IllegalArgumentException("Provide valid base64 in R.string.base64 string resource");
        }
        if (mBillingHelper != null) {
            mBillingHelper.disposeWhenFinished();
        }
        mBillingHelper = new IabHelper(getContext(), base64);
        mBillingHelper.enableDebugLogging(LogUtils.IS_DEBUGGABLE);
        mBillingHelper.startSetup(mOnIabSetupFinishedListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBillingHelper != null) {
            mBillingHelper.disposeWhenFinished();
            mBillingHelper = null;
        }
    }

    /**
     * A callback method, which will be called when an inventory is successfully received.
     */
    protected abstract void onInventoryReceived(Inventory inventory);

    /**
     * The variant with a no-op inventory callback.
     */
    public static class SimpleBillingFragment extends BillingFragment {
        @Override
        protected void onInventoryReceived(Inventory inventory) {
        }
    }
}
