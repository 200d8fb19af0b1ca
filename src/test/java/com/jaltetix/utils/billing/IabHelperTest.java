/*
 * Runs IabHelper against InAppBillingStandInService, which is bound in-process through
 * bindService. setUpHelper starts setup twice and waits for both listener calls. Every callback
 * appends its outcome to mResults, and waitFor runs the main looper until the list reaches an
 * exact size, so each test reads outcomes by index. The service's paid state and owned purchases
 * are static, so the After method resets them to unpaid for the next test.
 */
package com.jaltetix.utils.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

    /**
     * The last dotted part is a whole number, so the billing service knows the product, priced at
     * 3 dollars.
     */
    private static final String SKU = "com.jaltetix.jaltetix.single.3";

    private Context mContext;
    private Activity mActivity;
    /**
     * Setup results, inventories and purchase outcomes are appended here in the order their
     * callbacks run.
     */
    private final List<Object> mResults = new ArrayList<>();

    @BeforeClass
    public static void bindRealServices() {
        // Set once for the class, before any helper binds to billing.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /**
     * PKCS#8, base64: the private half of the app's key pair (R.string.base64 is its public half),
     * kept among the tests alone.
     */
    private static final String PRIVATE_KEY = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCtKuteJUdG5jaS3YkWxOrqA8O0cvNEoKPkYYepZsWnq88kueViAOYvmGIzbMynrf3IZV9mQdsMGO8H+wpmWQexzz28Uesdbaf7QsHjU0n+JiCtafAPIUdxx1fIM9K1DoyQBNByp4ZMpwpZw+aTCxbRjZSA14IzoT0M1gbxMndcYgGCzJF51pyACwPkEDBDmleRnHbpUQA1UN96albNVc2EnjiJgFx/OJ0o6anUPk1SAMJsH/c4oZyNIg7fbsrKJxn7tfOFuee206ZJg+R6fdkigld3N3XQZPLBe7pZVXDaLe4gHd0aP/zgfgMYFcI/v8x8REV+MS4R9ANFqiRCBL4BHsQVYPDXhmZJEEKBIt1ApREQomgahyDsurnwo6/POg73yTbyvlZmUYI/YR9E+yseVQirE9rhSpqvF0acO9rFoeBYUyuhG1KdVrsriICXBUgVCO46dgG/apozGd7tJJSmgv0HWRrQxy2dVE7oyXn53WgtHEKd+ebJ1ugU467xiRvYMLQuXR4Rrw4+/nLtAOlQ2M58gcfsJC8VQit9mMuhnbteqMwbznRrjZZeIi9+bqx7oZPGceVc5YUTvU8X3AtN4o3OpDHi45Owj0B3GeFh8I6uE5cU/KbAyk3mvJ7+Mij2oMZlJ1m3opklYghUqfi9wrFzEakF3asG8qqwGuIhPhG1ivTwc/MSXHMPvJSuNt+b05gNwOPysuY4Y/7LSPGGJ1hpO8fE87ef812NdSLLBGUE7Qy+tb7Gdp3T2BAMmF4Ux4grIt28zzps/fAazKEacJ6NUJ8VM3a3KqDsdl6wi4dpj2YHaMMCe/lvMVZrDNWyrj8i+1hR1ezaZfT9EeR2i6cDJiIwLOIp2byy7JBAxZB9dKJFX1TXmMlxyQZ3l/sfS3XL9fVl3vWXVkgXW9+tSG8vESgp97QmD2GEgz+tf5YinUWAYsMRfWglwLmw941Cyew2eNMXNjZAiwZbN9LmDGRF0EBytlsd/kl+LiwFrgUSMrWbuJbLxztaBI1wvqHHq8+STj8YB8AlS/JExyv+VMQGwZlCHha5IqD4RJcvP+TaChpdXKxI5GKqb7OJConRVBPLsnm6cbSDoezCgQgcQY551qqOQLicleAErKnIz0r0f2ob9kvhzOg3hbXIx1ljK6mvwwxEUkaLa+0Eh42F/Rv7BusZn0jIqyYRPO07pDOf0Qyyx3BUy2dh/1u6mR6niiyOPeNCKeQS6QGyi9UI1jY5tDljJNqdFbouHUGmz0Szwuh1QrHz8LiQRfh19oj0Q761xWQ+pzQZINYGmEqTun/7tkBY9PekBV4DWkm+9PXP0AkO5NkDuy26+LqoWqnJSBuwqjfWJ4LeF1KtTpXNn4UIeiaFFl8ap+vAMOZS177Wx6izVkUImUJ9qH8r/SKsjD25vPA39G0pXqB5GyzwkFxDt7HmuWP5taA1ZpuZ8mPemr8DeOIRJoXZjDOLMraCUGSQgln6SsUhsN8kvsqWY3wpLkPs1h1rM0sXXkMxnrZ1CfD6Zo6Kmjm9WvX05lr24VrmZx0y5WiBCuRHyPW+qJ2ypglt6eBvyo==";

    /** Sets the billing stand-in to paid: it signs purchases with the app's private key. */
    public static void setStandInPaid() {
        // Public so other tests can switch the billing service to paid; purchases are then signed
        // with PRIVATE_KEY and owned until consumed or until unpaid is set again.
        InAppBillingStandInService.setPaid(PRIVATE_KEY);
    }

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void unpaid() {
        // Null returns the service to unpaid and clears owned purchases, static state that would
        // otherwise carry into the next test.
        InAppBillingStandInService.setPaid(null);
    }

    private IabHelper setUpHelper(String key) {
        IabHelper helper = new IabHelper(mContext, key);
        // Called twice at once; waitFor(2) requires both listeners to be answered.
        helper.startSetup(mResults::add);
        helper.startSetup(mResults::add);
        waitFor(2);
        return helper;
    }

    private void waitFor(int count) {
        // At most 100 rounds; sleeps 30 ms only while results are still short.
        for (int i = 0; i < 100 && mResults.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (mResults.size() < count) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so a caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // An exact count, so an extra callback fails as surely as a missing one.
        assertEquals(count, mResults.size());
    }

    @Test
    public void setupRunsOnceForBothListenersAndFindsNothingOwnedAndAnUnpaidPurchaseEndsWithoutPurchase() throws Exception {
        // The app's own public key, matching PRIVATE_KEY.
        IabHelper helper = setUpHelper(mContext.getString(R.string.base64));
        assertTrue(((IabResult) mResults.get(0)).isSuccess());
        assertTrue(((IabResult) mResults.get(1)).isSuccess());
        assertTrue(helper.isSetupDone());

        helper.queryInventoryAsync((result, inventory) -> {
            assertTrue(result.isSuccess());
            mResults.add(inventory);
        });
        waitFor(3);
        // The service is unpaid and purchases were cleared, so nothing is owned.
        assertTrue(((Inventory) mResults.get(2)).getAllPurchases().isEmpty());

        // Request code 10001 is the one handleActivityResult and runPurchaseScreen expect.
        helper.launchPurchaseFlow(mActivity, SKU, "inapp", null, 10001,
                (result, purchase) -> mResults.add(new Object[]{result, purchase}), "");
        waitFor(4);
        Object[] outcome = (Object[]) mResults.get(3);
        // Unpaid, the service answers the buy-intent request with code 3, so the helper reports
        // failure with no purchase.
        assertTrue(((IabResult) outcome[0]).isFailure());
        assertNull(outcome[1]);
        // No purchase screen was launched on the activity.
        assertNull(shadowOf(mActivity).getLastIntentSenderRequest());
    }

    /** A paid purchase signed by the stand-in, handed to a helper whose key is another one. */
    @Test
    public void aPurchaseWhoseSignatureDoesNotMatchTheAppKeyIsRefused() throws Exception {
        // A freshly generated RSA public key, base64 without line breaks, unrelated to
        // PRIVATE_KEY.
        String otherKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair()
                .getPublic().getEncoded(), Base64.NO_WRAP);
        IabHelper helper = setUpHelper(otherKey);
        // Paid is switched on after setup; only the purchase needs it.
        setStandInPaid();

        helper.launchPurchaseFlow(mActivity, SKU, "inapp", null, 10001,
                (result, purchase) -> mResults.add(new Object[]{result, purchase}), "");
        Intent result = runPurchaseScreen(mActivity);
        // True means the helper claimed request code 10001; the outcome is read at once, with no
        // waitFor.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, result));
        // Index 2, after the two setup results.
        Object[] outcome = (Object[]) mResults.get(2);
        // The purchase was signed with PRIVATE_KEY, so the unrelated public key rejects it as a
        // verification failure.
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, ((IabResult) outcome[0]).getResponse());
        assertNull(outcome[1]);
    }

    /** Runs the stand-in's purchase screen that the helper started, and returns its result. */
    public static Intent runPurchaseScreen(Activity host) {
        // The last intent sender started for a result from the host, which is how the helper's
        // purchase flow launches the screen.
        ShadowActivity.IntentSenderRequest request = shadowOf(host).getLastIntentSenderRequest();
        assertNotNull(request);
        assertEquals(10001, request.requestCode);
        // Unwraps the pending intent to the saved intent that the buy-intent request built.
        PendingIntent pendingIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
        Intent screen = shadowOf(pendingIntent).getSavedIntent();
        // Only create runs; by then the screen must already have set its result, as the next check
        // requires.
        StandInPurchaseActivity activity = Robolectric.buildActivity(StandInPurchaseActivity.class, screen)
                .create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }
}
