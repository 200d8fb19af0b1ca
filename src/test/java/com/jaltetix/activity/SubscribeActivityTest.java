package com.jaltetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandInService;
import com.jaltetix.R;
import com.jaltetix.data.accountSettings.CreateGuestAccountResponse;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.utils.billing.IabHelperTest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Set;

import stubs.publisher.PublisherServer;

/**
 * Buying a single issue (job P1) on the purchase screen opened from a list, with the billing
 * stand-in set to paid: a verified purchase is registered with the publisher; one whose developer
 * payload doesn't match the one the purchase was started with is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {

    private static final String ISSUE = "1001";

    private static PublisherServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        sServer = PublisherServer.start();
        System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(ServerConfig.PROPERTY);
        sServer.stop();
    }

    @Before
    public void guestWithPaidBilling() throws Exception {
        IabHelperTest.assumeStandInDeclared();
        MagazineResInfo.getInstance().clearIds();
        CreateGuestAccountResponse guest = new RemoteApiManager().createGuestAccount().execute().body();
        SharedPreferenceUtils.putGuestUserData(guest.getAccountID(), true);
        SharedPreferenceUtils.putExistsGuestUser(true);
        InAppBillingStandInService.setPaid(true);
    }

    @After
    public void unpaid() {
        InAppBillingStandInService.setPaid(false);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static Set<String> boughtOnServer() throws Exception {
        return new RemoteApiManager().getBoughtMagazineIds().execute().body().getResponse()
                .getBoughtMagazineIds().getBoughtMagazineIds();
    }

    /** Opens the purchase screen from a list for the issue, picks the single issue and buys it. */
    private SubscribeActivity buySingleIssue() throws Exception {
        Magazine magazine = new RemoteApiManager().getMagazineMetaData(ISSUE).execute().body()
                .getResponse().getGetMagazineMetaData().getMagazine();
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        SubscribeActivity.launch(list, magazine, 2, true);
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(1414, request.requestCode);
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class, request.intent)
                .setup().get();
        settle();

        RecyclerView offers = activity.findViewById(R.id.rv_subscription);
        assertNotNull(offers);
        for (int i = 0; i < offers.getChildCount(); i++) {
            TextView name = offers.getChildAt(i).findViewById(R.id.tv_duration);
            if (activity.getString(R.string.single_issue).contentEquals(name.getText())) {
                offers.getChildAt(i).performClick();
            }
        }
        settle();
        activity.findViewById(R.id.btn_purchase).performClick();
        settle();
        return activity;
    }

    @Test
    public void paidPurchaseIsVerifiedAndRegisteredWithThePublisher() throws Exception {
        SubscribeActivity activity = buySingleIssue();
        Intent result = IabHelperTest.runPurchaseScreen(activity);
        activity.onActivityResult(10001, Activity.RESULT_OK, result);
        settle();

        assertTrue(boughtOnServer().contains(ISSUE));
        assertTrue(MagazineResInfo.getInstance().getBoughtIds().contains(ISSUE));
        assertEquals(MagazineViewerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseWithAWrongPayloadIsRefused() throws Exception {
        SubscribeActivity activity = buySingleIssue();
        SharedPreferenceUtils.putBillingPayload("not-the-payload-of-this-purchase");
        Intent result = IabHelperTest.runPurchaseScreen(activity);
        activity.onActivityResult(10001, Activity.RESULT_OK, result);
        settle();

        assertFalse(boughtOnServer().contains(ISSUE));
        assertFalse(MagazineResInfo.getInstance().getBoughtIds().contains(ISSUE));
        assertFalse(activity.isFinishing());
    }
}
