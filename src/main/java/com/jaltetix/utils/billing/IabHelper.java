/*
 * Wraps Play's in-app billing service. startSetup binds the service and confirms version 3
 * support, and only after it succeeds do the purchase, inventory, consume and product-detail calls
 * get past their setup checks. A purchase runs in two halves: launchPurchaseFlow starts Play's
 * screen, and handleActivityResult reads its result through fields kept between the two calls.
 * Inventory queries and consumes run on their own threads and post their results to the main
 * looper. The flags mAsyncInProgress and mDisposeAfterAsync, guarded by mAsyncLock, bracket each
 * of these operations, and a disposal asked for during one is carried out once flagEndAsync clears
 * the flag.
 */
package com.jaltetix.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.jaltetix.utils.LogUtils;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to Google Play's in-app billing service (Play Billing API version 3): binds the service,
 * queries owned purchases and product details, runs the purchase flow (whose activity result must
 * be passed to {@link #handleActivityResult}) and consumes purchases. Every purchase it hands on
 * carries a signature that verifies against the app's public key (the base64 key given to the
 * constructor). Only one asynchronous operation runs at a time; listeners are called on the main
 * thread.
 */
public class IabHelper {

    /**
     * Response codes Play puts under RESPONSE_CODE; 0 is the only value the helper treats as
     * success, and getResponseDesc also names the codes that have no constant here.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The helper's own result codes, all negative so that they can't be confused with Play's codes
     * 0 to 8; they reach listeners through IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item types passed to every service call and stored in each Purchase; consume accepts only
     * ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Action resolved through the package manager in startSetup; the package of the first matching
     * service is then set on the intent.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    /**
     * Most SKUs sent in one getSkuDetails call; fetchProductData splits longer lists, so 45 SKUs
     * go out as 20, 20 and 5.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    /**
     * Handler of the main looper, used to post setup results, background results and deferred
     * disposal, so that listeners and dispose run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners waiting for the running setup; startSetup adds to it, finishSetup and dispose
     * empty it.
     */
    private final List<OnIabSetupFinishedListener> mSetupListeners = new ArrayList<>();

    /**
     * The application context, set to null by dispose; every binder call reads the package name
     * through it.
     */
    private Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog;

    /**
     * Binder proxy of the billing service: null until onServiceConnected, after
     * onServiceDisconnected and after dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True from the first startSetup that binds until finishSetup, so that repeated calls only
     * queue their listeners.
     */
    private boolean mSetupInProgress;
    /**
     * Set only once in-app billing v3 is confirmed; checkSetupDone throws without it, and dispose
     * clears it.
     */
    private boolean mSetupDone;
    private boolean mSubscriptionsSupported;
    /**
     * Once true, every method that calls checkNotDisposed throws IllegalStateException, and the
     * listener calls posted by the background operations are skipped.
     */
    private boolean mDisposed;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync reads and clears it under
     * mAsyncLock.
     */
    private boolean mDisposeAfterAsync;

    /**
     * Read and written under mAsyncLock, since flagEndAsync is also called from the worker
     * threads; mAsyncOperation only names the running operation in messages.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";
    private final Object mAsyncLock = new Object();

    /**
     * State of the one pending purchase screen, set by launchPurchaseFlow just before starting it
     * and read by handleActivityResult to match and build the result.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** Thrown when an asynchronous operation is asked for while another one still runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * On every failure the purchase passed is null; it is non-null only after its signature has
     * been verified.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Receives the same Purchase object that was given to consumeAsync, whatever the result.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * @param base64PublicKey the app's Play public key (X.509, base64), against which every
     *                        purchase signature is checked
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context, which outlives any activity, because the service binding
        // lasts as long as the helper.
        mContext = context.getApplicationContext();
        // Kept as given; it is decoded only in verifyPurchase, where an empty key makes every
        // purchase fail verification.
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Only logDebug honours this flag; errors are logged through LogUtils.e regardless.
     */
    public void enableDebugLogging(boolean enable) {
        checkNotDisposed();
        mDebugLog = enable;
    }

    /**
     * Doesn't check for disposal; it returns false after dispose because dispose clears the flag.
     */
    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Meaningful only after a successful setup; until checkBillingSupport runs it stays false.
     */
    public boolean subscriptionsSupported() {
        checkNotDisposed();
        return mSubscriptionsSupported;
    }

    /**
     * Binds the billing service and checks that it supports in-app items (and whether it supports
     * subscriptions). May be called again while setup runs: every listener is told once setup
     * ends. Listeners are told on the main thread and never during this call; after a successful
     * setup, a new listener is told on the next pass of the main loop.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setup already succeeded: the result is posted rather than passed at once, so the
        // listener runs after this call returns, on the main thread.
        if (mSetupDone) {
            mMainHandler.post(() -> listener.onIabSetupFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
            return;
        }
        // Queued before the in-progress check, so a caller arriving while the bind is pending is
        // told by the same finishSetup as the first.
        mSetupListeners.add(listener);
        if (mSetupInProgress) {
            logDebug("Setup already in progress; listener queued.");
            return;
        }
        mSetupInProgress = true;
        logDebug("Starting in-app billing setup.");

        // When no service answers the bind action, or its service info is missing, the failure is
        // posted rather than reported at once, so listeners still run outside this call.
        Intent serviceIntent = new Intent(BIND_ACTION);
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty() || services.get(0).serviceInfo == null) {
            mMainHandler.post(() -> finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.")));
            return;
        }
        // Makes the intent explicit, as bindService requires from Android 5.0 on.
        serviceIntent.setPackage(services.get(0).serviceInfo.packageName);

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so no setup result reaches
                // cleared listeners.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (mService == null) {
                    finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                // Runs the support checks, which are binder calls, on the thread that delivers
                // this callback (the main thread).
                checkBillingSupport();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the proxy is dropped; the connection stays registered, so a later
                // onServiceConnected runs checkBillingSupport again and calls finishSetup with
                // whatever listeners are then queued.
                mService = null;
            }
        };
        boolean bound;
        try {
            // A SecurityException from bindService counts the same as a refused bind.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Cleared so that dispose doesn't try to unbind a connection that was never bound.
            mServiceConn = null;
            mMainHandler.post(() -> finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.")));
        }
    }

    /**
     * A non-OK answer for in-app items ends setup with Play's own code and leaves mSetupDone
     * false, so startSetup can be tried again. A non-OK answer for subscriptions only turns
     * mSubscriptionsSupported off.
     */
    private void checkBillingSupport() {
        String packageName = mContext.getPackageName();
        try {
            int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                mSubscriptionsSupported = false;
                finishSetup(new IabResult(response, "Error checking for billing v3 support."));
                return;
            }
            response = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
            mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
            logDebug("Subscriptions " + (mSubscriptionsSupported ? "" : "NOT ") + "available.");
            // Set before the listeners run, so that a listener may start an operation right away
            // without tripping checkSetupDone.
            mSetupDone = true;
            finishSetup(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        } catch (RemoteException e) {
            finishSetup(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "RemoteException while setting up in-app billing."));
        }
    }

    private void finishSetup(IabResult result) {
        // Cleared first, so that a listener calling startSetup starts a new bind instead of being
        // queued behind a setup that has ended.
        mSetupInProgress = false;
        // The listeners are copied and the list emptied before any is called, so that a listener
        // that calls startSetup adds to a fresh list, isn't called twice, and doesn't disturb the
        // loop.
        List<OnIabSetupFinishedListener> listeners = new ArrayList<>(mSetupListeners);
        mSetupListeners.clear();
        for (OnIabSetupFinishedListener listener : listeners) {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * Unbinds the service and drops all state, at once or, while an asynchronous operation runs,
     * when it ends. Listeners of that operation are then no longer called.
     */
    public void disposeWhenFinished() {
        // The check and the flag are set under the same lock flagEndAsync uses, so a worker thread
        // ending its operation can't slip between them and miss the deferred disposal.
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                logDebug("Will dispose after async operation finishes.");
                mDisposeAfterAsync = true;
                return;
            }
        }
        // No operation is running, so dispose runs at once on the caller's thread.
        dispose();
    }

    private void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mSetupInProgress = false;
        mSetupListeners.clear();
        // The unbind is skipped when no connection was made or dispose has already run; an
        // IllegalArgumentException from unbindService is logged and swallowed.
        if (mServiceConn != null && mContext != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                LogUtils.e("Iab: service was not bound: " + e.getMessage());
            }
        }
        // mPurchaseListener is cleared too, so a purchase result arriving later is no longer
        // claimed by handleActivityResult.
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Always buys an in-app item, with no subscriptions to replace.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    /**
     * Asks Play for the purchase screen of a product and starts it for a result under the given
     * request code. The listener is called from {@link #handleActivityResult}, or at once when
     * the flow can't start.
     *
     * @param oldSkus subscriptions that the new one would replace; none is replaced here
     * @param extraData the developer payload, given back in the purchase
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // The disposal and setup checks throw IllegalStateException before the async flag is
        // taken. After flagStartAsync, each failure path calls flagEndAsync before telling the
        // listener, and the success path leaves the flag for handleActivityResult.
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        // Subscriptions are refused here when setup found them unsupported, before any call to
        // Play.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            String packageName = mContext.getPackageName();
            Bundle buyIntentBundle = mService.getBuyIntent(3, packageName, sku, itemType, extraData);
            // A missing response code counts as OK (see responseCode), so a bundle without one
            // goes on to the BUY_INTENT check.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                LogUtils.e("Iab: Unable to buy item, Error response: " + getResponseDesc(response));
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Play returned no purchase screen."), null);
                return;
            }
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // These fields let handleActivityResult recognise the result of this screen and know
            // the item type to build the Purchase with.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The async flag stays set after this call; it is cleared only when
            // handleActivityResult sees this request code.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The listener was stored just before the send failed; clearing it stops a later
            // result with the same request code from calling it a second time.
            mPurchaseListener = null;
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            // A remote failure happens before the pending fields are set, so only the async flag
            // needs clearing.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the result of the purchase screen started by launchPurchaseFlow. A purchase is
     * handed to the listener only when its signature verifies against the app's key.
     *
     * @return true when the result belonged to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign result is turned down before any check, so an activity may pass every result
        // here; with request code 10001 pending, a result for code 42 returns false and changes
        // nothing.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The flag and the listener are cleared before the listener is called, so that the
        // listener may start another operation.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "Null data in IAB activity result."), null);
            return true;
        }
        // The code comes from the extras; a result without one counts as OK.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // With RESULT_OK and code 0 the purchase is parsed and verified. With RESULT_OK and any
        // other code, Play's code is passed on. RESULT_CANCELED gives -1005 whatever the code, and
        // any other result code gives -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // The item type comes from the launch, since the purchase JSON is parsed as that
                // type.
                purchase = new Purchase(mPurchasingItemType, purchaseData);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            // Verified against the JSON string exactly as Play returned it, since the signature
            // covers those bytes.
            if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                LogUtils.e("Iab: Purchase signature verification FAILED for sku " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), null);
                return true;
            }
            logDebug("Purchase signature successfully verified.");
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Owned purchases only: no product details and no extra SKUs.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Queries the owned purchases of both item types in the background and, when
     * querySkuDetails is set, asks Play for the details of the owned products and of the named
     * extra ones (an error there fails the query).
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The checks and the flag run on the caller's thread and may throw there; the query itself
        // runs on the worker thread named "iab-inventory".
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            Inventory inventory = null;
            try {
                // Failures come back only as IabException, whose result replaces the success
                // result; the inventory then stays null.
                inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
            } catch (IabException e) {
                result = e.getResult();
            }
            final IabResult finalResult = result;
            final Inventory finalInventory = inventory;
            // The flag is cleared on the worker thread before the post. If a disposal was pending,
            // flagEndAsync posts dispose first, so dispose runs before the listener's runnable,
            // which then finds mDisposed set and skips the listener.
            flagEndAsync();
            mMainHandler.post(() -> {
                if (!mDisposed) {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            });
        }, "iab-inventory").start();
    }

    /**
     * Steps run in order (in-app purchases, in-app details, then subscription purchases and
     * details when supported), and the first non-OK response throws, discarding the purchases
     * gathered so far.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                     List<String> moreSubsSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                response = querySkuDetails(ITEM_TYPE_INAPP, inventory, moreItemSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            if (mSubscriptionsSupported) {
                response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    response = querySkuDetails(ITEM_TYPE_SUBS, inventory, moreSubsSkus);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        throw new IabException(response, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return inventory;
        } catch (RemoteException e) {
            // Binder and JSON failures are mapped to the helper's own codes, so the caller sees
            // only IabException.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /** Adds the owned purchases of one type; one purchase whose signature fails fails the query. */
    private int queryPurchases(Inventory inventory, String itemType) throws JSONException, RemoteException {
        // Reads every page of owned items, following the continuation token until Play sends none.
        logDebug("Querying owned items, item type: " + itemType);
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            // The first request passes a null token; later ones pass the token from the previous
            // page.
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // A bundle missing any of the three lists counts as a bad response, even when its
            // response code is OK.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                LogUtils.e("Iab: Bundle returned from getPurchases() doesn't contain required fields.");
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are parallel: entry i of one belongs to entry i of the
            // other.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    Purchase purchase = new Purchase(itemType, purchaseData);
                    // A purchase without a token is still added, only logged; consuming it later
                    // fails with IABHELPER_MISSING_TOKEN.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        LogUtils.e("Iab: purchase of " + purchase.getSku() + " has no token");
                    }
                    inventory.addPurchase(purchase);
                } else {
                    LogUtils.e("Iab: Purchase signature verification FAILED for an owned item.");
                    // The failing purchase is left out, but the loop continues over every page,
                    // and the query ends with IABHELPER_VERIFICATION_FAILED.
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        // A single failed signature on any page turns the whole result into
        // IABHELPER_VERIFICATION_FAILED, even though the valid purchases were added.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Owned SKUs of this type first, then the extra ones not yet listed; owned [a] plus extra
        // [a, b] gives [a, b].
        ArrayList<String> skuList = new ArrayList<>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        return fetchProductData(skuList, itemType, new LinkedHashMap<>());
    }

    /** Fills the map with Play's details of the products, asking in batches; returns the response. */
    private int fetchProductData(List<String> skus, String itemType, Map<String, InAppProductData> into)
            throws RemoteException, JSONException {
        // An empty list makes no call and returns OK. For 45 SKUs, start takes 0, 20 and 40, and
        // the last batch holds indices 40 to 44.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            // Copied into an ArrayList, the type putStringArrayList takes, and cut loose from the
            // sublist view.
            ArrayList<String> batch = new ArrayList<>(
                    skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH)));
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);
            Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, query);
            // Without a details list, Play's code is returned, or -1002 when the code says OK;
            // batches already read stay in the map.
            if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                int response = getResponseCodeFromBundle(skuDetails);
                return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
            }
            for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                InAppProductData data = new InAppProductData(itemType, json);
                // Keyed by product ID, so a product returned twice keeps its last details.
                into.put(data.getProductID(), data);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Play's details of the products, keyed by SKU, fetched on the calling thread; null when
     * billing isn't set up or Play answers with an error. Products Play doesn't know are missing
     * from the map.
     */
    public Map<String, InAppProductData> getProductDetailsList(ArrayList<String> skus, String itemType) {
        // Unlike the async methods, this one doesn't throw when setup is missing; it returns null.
        // Its binder calls run on the calling thread, so it shouldn't be called from the main
        // thread.
        if (!mSetupDone || mService == null || skus == null) {
            LogUtils.e("Iab: product details asked for before setup");
            return null;
        }
        // A LinkedHashMap keeps the products in the order Play returned them.
        Map<String, InAppProductData> details = new LinkedHashMap<>();
        try {
            int response = fetchProductData(skus, itemType, details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                LogUtils.e("Iab: getSkuDetails failed: " + getResponseDesc(response));
                return null;
            }
            return details;
        } catch (RemoteException | JSONException e) {
            LogUtils.e("Iab: getSkuDetails failed: " + e.getMessage());
            return null;
        }
    }

    /** Play's details of one product, or null (see getProductDetailsList). */
    public InAppProductData getSingleInAppDataByProductID(String sku, String itemType) {
        // Wrapped in an ArrayList because getProductDetailsList takes that type.
        Map<String, InAppProductData> details =
                getProductDetailsList(new ArrayList<>(Collections.singletonList(sku)), itemType);
        // Also null when Play returned no details for this SKU.
        return details == null ? null : details.get(sku);
    }

    /** Consumes an in-app purchase in the background, so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // As with the inventory query, the checks may throw on the caller's thread, and the
        // consume runs on the worker thread named "iab-consume".
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(() -> {
            IabResult result;
            try {
                consume(purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            } catch (IabException e) {
                result = e.getResult();
            }
            final IabResult finalResult = result;
            // Same ordering as in queryInventoryAsync: a pending dispose is posted before the
            // listener, so the listener is skipped after disposal.
            flagEndAsync();
            mMainHandler.post(() -> {
                if (!mDisposed) {
                    listener.onConsumeFinished(purchase, finalResult);
                }
            });
        }, "iab-consume").start();
    }

    private void consume(Purchase purchase) throws IabException {
        // Subscriptions and any other type are refused with IABHELPER_INVALID_CONSUMPTION before
        // Play is asked.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        String token = purchase.getToken();
        // The token is checked before any binder call; a null or empty token gives
        // IABHELPER_MISSING_TOKEN.
        if (TextUtils.isEmpty(token)) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: "
                    + purchase.getSku());
        }
        try {
            logDebug("Consuming sku: " + purchase.getSku());
            // Play's non-OK answer is passed on as the result code of the IabException.
            int response = mService.consumePurchase(3, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
        }
    }

    /**
     * Checks a purchase's signature (SHA1withRSA, base64) against the app's public key.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null or empty key, data or signature fails without any crypto call.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded on every call. Any exception (bad base64, bad key, missing
            // algorithm) is caught below and counts as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The UTF-8 bytes of the JSON are verified exactly as Play sent them; any change to
            // the string breaks the match.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.e("Iab: signature check failed: " + e.getMessage());
            return false;
        }
    }

    /** A readable name of a response code, for the log. */
    public static String getResponseDesc(int code) {
        // Unknown codes fall to the default case, so 12 gives "12:Unknown".
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "-1009:Subscriptions not available";
            case IABHELPER_INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
            default: return code + ":Unknown";
        }
    }

    private static int getResponseCodeFromBundle(Bundle bundle) {
        // A null bundle is treated like a bundle without a code, which counts as OK.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return responseCode(code);
    }

    private static int getResponseCodeFromIntent(Intent intent) {
        // An intent without extras is handled the same way as a missing code.
        Object code = intent.getExtras() == null ? null : intent.getExtras().get(RESPONSE_CODE);
        return responseCode(code);
    }

    /** A missing code means OK (Play leaves it out then); a non-number is a bad response. */
    private static int responseCode(Object code) {
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            // Longs are narrowed by a cast, so 7L gives 7.
            return (int) ((Long) code).longValue();
        }
        // Any other type (a String, for example) gives IABHELPER_BAD_RESPONSE rather than an
        // exception.
        LogUtils.e("Iab: unexpected type for response code: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            LogUtils.e("Iab: Illegal state for operation (" + operation + "): IAB helper is not set up.");
            // Throws IllegalStateException, an unchecked exception, so callers that don't check
            // isSetupDone first fail at runtime.
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // The test and the set happen under one lock, so two threads can't both start an
        // operation.
        synchronized (mAsyncLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    private void flagEndAsync() {
        boolean disposeNow;
        synchronized (mAsyncLock) {
            // Logs the name before clearing it, and reads and resets the pending disposal in the
            // same locked step.
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
            disposeNow = mDisposeAfterAsync;
            mDisposeAfterAsync = false;
        }
        if (disposeNow) {
            // Posted rather than called, because this may run on a worker thread while dispose
            // unbinds the service and clears state that the main thread uses. When called from
            // handleActivityResult, the purchase listener still runs before the posted dispose.
            mMainHandler.post(this::dispose);
        }
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            // Debug lines go through LogUtils.i, with the same "Iab: " prefix the error lines use.
            LogUtils.i("Iab: " + message);
        }
    }

    /** A failed billing call, carrying its result. */
    private static class IabException extends Exception {
        private final IabResult mResult;

        IabException(int response, String message) {
            super(message);
            // The IabResult carries the same message as the exception, so listeners get the text
            // logged with it.
            mResult = new IabResult(response, message);
        }

        IabResult getResult() {
            return mResult;
        }
    }
}
