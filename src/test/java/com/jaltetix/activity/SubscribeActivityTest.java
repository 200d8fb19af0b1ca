package com.jaltetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandInService;
import com.jaltetix.PublisherTestBase;
import com.jaltetix.R;
import com.jaltetix.StartTest;
import com.jaltetix.data.magazinedata.subscriptiondata.GetSubscriptions;
import com.jaltetix.data.magazinedata.subscriptiondata.Subscription;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.BuyMagazineFragment;
import com.jaltetix.fragment.NavigationMenuFragment;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.settings.LoginAsGuestFragment;
import com.jaltetix.fragment.settings.LoginFragment;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.utils.billing.IabHelperTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Purchases, started where a user starts: Subscribe on the featured cover of Summer
 * Games (1001, paid, set 10) in the launcher, then Buy on the purchase screen, with no account yet
 * (the login page asks first; the user goes on as a guest). The Play billing stand-in answers
 * unpaid as it ships; the tests that set it to paid say so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class SubscribeActivityTest extends PublisherTestBase {

    private static final String ISSUE = "1001";
    public static final int YEAR = 0, SINGLE = 2;

    @Before
    public void noPurchases() {
        MagazineResInfo.getInstance().clearIds();
    }

    @After
    public void unpaid() {
        InAppBillingStandInService.setPaid(null);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    public static Set<String> boughtOnServer() throws Exception {
        return new RemoteApiManager().getBoughtMagazineIds().execute().body().getResponse()
                .getBoughtMagazineIds().getBoughtMagazineIds();
    }

    /**
     * Buys the offer (YEAR, SINGLE) of the featured cover through the app, as a user does, with the
     * billing stand-in set to paid for this purchase only; it ends on the purchase screen.
     */
    public static SubscribeActivity buyPaid(FragmentActivity home, int offer) throws Exception {
        IabHelperTest.setStandInPaid();
        try {
            SubscribeActivity screen = subscribe(home);
            buy(screen, offer);
            screen.onActivityResult(10001, Activity.RESULT_OK, IabHelperTest.runPurchaseScreen(screen));
            settle();
            return screen;
        } finally {
            InAppBillingStandInService.setPaid(null);
        }
    }

    /** Taps Subscribe on the featured cover and opens the purchase screen it asks for. */
    private static SubscribeActivity subscribe(FragmentActivity home) throws Exception {
        home.findViewById(R.id.btn_subscribe).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SubscribeActivity.REQUEST_SUBSCRIBE, request.requestCode);
        SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class, request.intent)
                .setup().get();
        settle();
        return screen;
    }

    private static Fragment page(FragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentByTag("settings")
                .getChildFragmentManager().findFragmentByTag("dialog_content");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The offers shown, each as "name price". */
    private static List<String> offers(SubscribeActivity screen) {
        RecyclerView list = screen.findViewById(R.id.rv_subscription);
        List<String> offers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            offers.add(text(list.getChildAt(i), R.id.tv_duration) + " " + text(list.getChildAt(i), R.id.tv_price));
        }
        return offers;
    }

    /** Picks an offer and taps Buy; without an account the login page asks first: go on as a guest. */
    static void buy(SubscribeActivity screen, int offer) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.rv_subscription)).getChildAt(offer).performClick();
        settle();
        screen.findViewById(R.id.btn_purchase).performClick();
        settle();
        if (!SharedPreferenceUtils.isExitsUser()) {
            assertTrue(page(screen) instanceof LoginFragment);
            page(screen).getView().findViewById(R.id.tv_login_guest).performClick();
            settle();
            assertTrue(page(screen) instanceof LoginAsGuestFragment);
            page(screen).getView().findViewById(R.id.tv_login_guest).performClick();
            settle();
            assertTrue(SharedPreferenceUtils.isExistsGuestUser());
        }
    }

    private static int readerPages(Intent reader) throws Exception {
        assertEquals(MagazineViewerActivity.class.getName(), reader.getComponent().getClassName());
        MagazineViewerActivity activity = Robolectric.buildActivity(MagazineViewerActivity.class, reader).setup().get();
        StartTest.settle();
        return ((ViewPager) activity.findViewById(R.id.explore_pager)).getAdapter().getCount();
    }

    @Test
    public void buySingleIssueUnpaidUnlocksNothing() throws Exception {
        FragmentActivity home = StartTest.launch();
        SubscribeActivity screen = subscribe(home);
        // Set Ten's packages and the single issue, priced by Play (the stand-in prices a SKU by its number).
        assertEquals(Arrays.asList("1 year $20.00", "1 month $3.00", "Single issue $3.00"), offers(screen));
        buy(screen, SINGLE);

        assertNull("no purchase screen", shadowOf(screen).getLastIntentSenderRequest());
        assertFalse(screen.isFinishing());
        assertFalse(boughtOnServer().contains(ISSUE));
        assertFalse(MagazineResInfo.getInstance().getBoughtIds().contains(ISSUE));
        home.findViewById(R.id.btn_read).performClick();
        assertEquals("preview pages only", 3, readerPages(shadowOf(home).getNextStartedActivity()));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void purchaseScreenOnTabletShowsTheOffersOverTheBlurredScreen() throws Exception {
        SubscribeActivity screen = subscribe(StartTest.launch());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dialog_holder).getVisibility());
        assertEquals(3, offers(screen).size());
    }

    /** A paid purchase: the stand-in set to paid by this test. */
    @Test
    public void paidSingleIssueIsRegisteredAndUnlocksTheReader() throws Exception {
        SubscribeActivity screen = buyPaid(StartTest.launch(), SINGLE);

        assertTrue(boughtOnServer().contains(ISSUE));
        assertTrue(screen.isFinishing());
        assertEquals("the whole issue", 4, readerPages(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void subscribeToSetUnpaidSubscribesNothing() throws Exception {
        SubscribeActivity screen = subscribe(StartTest.launch());
        buy(screen, YEAR);

        assertNull("no purchase screen", shadowOf(screen).getLastIntentSenderRequest());
        assertFalse(screen.isFinishing());
        GetSubscriptions held = new RemoteApiManager().getSubscriptions().execute().body().getResponse().getSubscriptions();
        for (Subscription subscription : held.getSubScriptions() == null ? new ArrayList<Subscription>() : held.getSubScriptions()) {
            assertFalse(subscription.getSetId().equals("10"));
        }
        assertFalse(MagazineResInfo.getInstance().getSubscriptionIds().contains("10"));
    }

    /** A paid subscription to the set (the stand-in set to paid by this test) unlocks its issues. */
    @Test
    public void paidSubscriptionUnlocksTheIssuesOfTheSet() throws Exception {
        FragmentActivity home = StartTest.launch();
        SubscribeActivity screen = buyPaid(home, YEAR);

        assertTrue(MagazineResInfo.getInstance().getSubscriptionIds().contains("10"));
        assertEquals("the whole issue", 4, readerPages(shadowOf(screen).getNextStartedActivity()));
        home.findViewById(R.id.btn_read).performClick();
        assertEquals("opened again, the whole issue", 4, readerPages(shadowOf(home).getNextStartedActivity()));
    }

    /**
     * "Item already owned": a purchase that Play completed but the app never got (the stand-in set
     * to paid by this test), bought again, offers a restore, which FragmentChangeActivity runs
     * (restorePurchases, also the target of the first-launch prompt, which app_id "1" hides in this
     * build). The side menu's restore row (hidden while custom_app is false) calls
     * NavigationMenuFragment.onReTry, reached here directly. This store build's product ids are
     * price-named and name no issue or package: the publisher grants nothing, so no success shows.
     */
    @Test
    public void restorePurchasesAfterItemAlreadyOwnedAndFromTheMenu() throws Exception {
        IabHelperTest.setStandInPaid();
        FragmentActivity home = StartTest.launch();
        SubscribeActivity first = subscribe(home);
        buy(first, SINGLE);
        IabHelperTest.runPurchaseScreen(first);

        SubscribeActivity again = subscribe(home);
        buy(again, SINGLE);
        View restore = ((MessageDialogFragment) again.getSupportFragmentManager()
                .findFragmentByTag(BuyMagazineFragment.TAG)).getDialog().getWindow().getDecorView();
        assertEquals(again.getString(R.string.restore_confirmation_message), text(restore, R.id.tv_description));
        restore.findViewById(R.id.button_second).performClick();
        assertTrue(again.isFinishing());
        ShadowToast.reset();
        shadowOf(home).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        StartTest.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(boughtOnServer().contains(ISSUE));

        NavigationMenuFragment menu = (NavigationMenuFragment) home.getSupportFragmentManager()
                .findFragmentByTag("navigation_menu");
        ShadowToast.reset();
        menu.onReTry();
        StartTest.settle();
        assertNull(ShadowToast.getTextOfLatestToast());
        InAppBillingStandInService.setPaid(null);
        menu.onReTry();
        StartTest.settle();
        assertEquals(home.getString(R.string.restore_failure), ShadowToast.getTextOfLatestToast());
    }

    /** A purchase whose developer payload isn't the one it was started with is refused. */
    @Test
    public void purchaseWithAWrongPayloadIsRefused() throws Exception {
        IabHelperTest.setStandInPaid();
        SubscribeActivity screen = subscribe(StartTest.launch());
        buy(screen, SINGLE);
        SharedPreferenceUtils.putBillingPayload("not-the-payload-of-this-purchase");
        screen.onActivityResult(10001, Activity.RESULT_OK, IabHelperTest.runPurchaseScreen(screen));
        settle();

        assertFalse(boughtOnServer().contains(ISSUE));
        assertFalse(MagazineResInfo.getInstance().getBoughtIds().contains(ISSUE));
        assertFalse(screen.isFinishing());
    }
}
