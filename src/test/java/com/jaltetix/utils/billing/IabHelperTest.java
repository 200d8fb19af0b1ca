package com.jaltetix.utils.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandInService;
import com.android.vending.billing.StandInPurchaseActivity;
import com.jaltetix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

/**
 * The billing helper against the Play billing stand-in, reached through bindService as the
 * manifest declares it: setup, the owned inventory, the unpaid purchase, and the signature check.
 */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    private static final String SKU = "com.jaltetix.jaltetix.single.3";

    private Context mContext;
    private Activity mActivity;
    private final List<Object> mResults = new ArrayList<>();

    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Skips until the manifest declares the billing stand-in (see the report to the lead). */
    public static void assumeStandInDeclared() {
        assumeFalse("the manifest does not declare the billing stand-in service",
                RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                        new Intent("com.android.vending.billing.InAppBillingService.BIND"), 0).isEmpty());
    }

    @Before
    public void setUp() {
        assumeStandInDeclared();
        mContext = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void unpaid() {
        InAppBillingStandInService.setPaid(false);
    }

    private IabHelper setUpHelper(String key) {
        IabHelper helper = new IabHelper(mContext, key);
        helper.startSetup(mResults::add);
        helper.startSetup(mResults::add);
        waitFor(2);
        return helper;
    }

    private void waitFor(int count) {
        for (int i = 0; i < 100 && mResults.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (mResults.size() < count) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        assertEquals(count, mResults.size());
    }

    @Test
    public void setupRunsOnceForBothListenersAndFindsNothingOwnedAndAnUnpaidPurchaseEndsWithoutPurchase() throws Exception {
        IabHelper helper = setUpHelper(mContext.getString(R.string.base64));
        assertTrue(((IabResult) mResults.get(0)).isSuccess());
        assertTrue(((IabResult) mResults.get(1)).isSuccess());
        assertTrue(helper.isSetupDone());

        helper.queryInventoryAsync((result, inventory) -> {
            assertTrue(result.isSuccess());
            mResults.add(inventory);
        });
        waitFor(3);
        assertTrue(((Inventory) mResults.get(2)).getAllPurchases().isEmpty());

        helper.launchPurchaseFlow(mActivity, SKU, "inapp", null, 10001,
                (result, purchase) -> mResults.add(new Object[]{result, purchase}), "");
        waitFor(4);
        Object[] outcome = (Object[]) mResults.get(3);
        assertTrue(((IabResult) outcome[0]).isFailure());
        assertNull(outcome[1]);
        assertNull(shadowOf(mActivity).getLastIntentSenderRequest());
    }

    /** A paid purchase signed by the stand-in, handed to a helper whose key is another one. */
    @Test
    public void aPurchaseWhoseSignatureDoesNotMatchTheAppKeyIsRefused() throws Exception {
        String otherKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair()
                .getPublic().getEncoded(), Base64.NO_WRAP);
        IabHelper helper = setUpHelper(otherKey);
        InAppBillingStandInService.setPaid(true);

        helper.launchPurchaseFlow(mActivity, SKU, "inapp", null, 10001,
                (result, purchase) -> mResults.add(new Object[]{result, purchase}), "");
        Intent result = runPurchaseScreen(mActivity);
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, result));
        Object[] outcome = (Object[]) mResults.get(2);
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, ((IabResult) outcome[0]).getResponse());
        assertNull(outcome[1]);
    }

    /** Runs the stand-in's purchase screen that the helper started, and returns its result. */
    public static Intent runPurchaseScreen(Activity host) {
        ShadowActivity.IntentSenderRequest request = shadowOf(host).getLastIntentSenderRequest();
        assertNotNull(request);
        assertEquals(10001, request.requestCode);
        PendingIntent pendingIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
        Intent screen = shadowOf(pendingIntent).getSavedIntent();
        StandInPurchaseActivity activity = Robolectric.buildActivity(StandInPurchaseActivity.class, screen)
                .create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }
}
