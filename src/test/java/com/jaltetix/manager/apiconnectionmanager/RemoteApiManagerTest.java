/*
 * Calls RemoteApiManager's publisher methods over HTTP and checks the decoded responses. await
 * enqueues a Retrofit call and pumps the main looper until a callback fires, and body also
 * requires a successful status with a non-null body. Tests share state through
 * SharedPreferenceUtils and the Factory's session: login stores the salt before logging in, and
 * createGuest stores the guest so later purchase and restore calls act for it. Purchases come from
 * InAppBillingStandInService set to paid, giving a token that registration accepts.
 */
package com.jaltetix.manager.apiconnectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingStandInService;
import com.jaltetix.PublisherTestBase;
import com.jaltetix.data.RegInAppRequestModel;
import com.jaltetix.data.accountSettings.AccountSettings;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.utils.billing.IabHelperTest;
import com.jaltetix.utils.billing.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import stubs.publisher.PublisherServer;

/**
 * The publisher calls of RemoteApiManager, through Factory and the Retrofit API, against the
 * publisher stand-in: accounts (the hashed login, the session cookie), lists, metadata, guests,
 * purchases and issue passwords.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteApiManagerTest extends PublisherTestBase {

    private static PublisherServer sServer;

    private final RemoteApiManager mApi = new RemoteApiManager();

    /** Enqueues the call as the app does and returns its response once the main looper has it. */
    private static <T> Response<T> await(Call<T> call) throws Exception {
        // Two references keep a transport failure apart from a response that is merely slow.
        AtomicReference<Response<T>> response = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> r) {
                response.set(r);
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                failure.set(t);
            }
        });
        // Up to 500 rounds of 10 ms, about 5 s; Retrofit on Android delivers callbacks on the main
        // thread, so the looper must be idled for either one to run.
        for (int i = 0; i < 500 && response.get() == null && failure.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (failure.get() != null) {
            // The failure is rethrown with its cause, so the report shows why the request failed.
            throw new AssertionError("request failed", failure.get());
        }
        assertNotNull("no response in time", response.get());
        return response.get();
    }

    private static <T> T body(Call<T> call) throws Exception {
        Response<T> response = await(call);
        // The HTTP code goes into the message so a failed status is readable in the report.
        assertTrue("HTTP " + response.code(), response.isSuccessful());
        assertNotNull(response.body());
        return response.body();
    }

    /** LoginFragment's sequence: the login salt first, then the hashed password. */
    private AccountSettings login(String email, String password) throws Exception {
        // Each login fetches a fresh salt and stores it under SEC_STR first, so the following
        // login call finds the current one in preferences.
        String secStr = body(mApi.getLoginSecStr()).getResponse().getGetLoginSecStr().getSecstr();
        SharedPreferenceUtils.storeStringInPreference("SEC_STR", secStr);
        return body(mApi.login(email, password));
    }

    private static List<String> ids(Full_MagazineList list) {
        List<String> ids = new ArrayList<>();
        for (Magazine magazine : list.getResponse().getMagazineList()) {
            ids.add(magazine.getId());
        }
        return ids;
    }

    private String createGuest() throws Exception {
        String guestId = body(mApi.createGuestAccount()).getAccountID();
        // Both guest flags are stored so that later calls run for this guest account.
        SharedPreferenceUtils.putGuestUserData(guestId, true);
        SharedPreferenceUtils.putExistsGuestUser(true);
        return guestId;
    }

    private Set<String> boughtIds() throws Exception {
        Set<String> ids = body(mApi.getBoughtMagazineIds()).getResponse().getBoughtMagazineIds().getBoughtMagazineIds();
        // A null list becomes an empty set, so callers can test isEmpty and compare against
        // singleton sets.
        return ids == null ? Collections.<String>emptySet() : ids;
    }

    @Test
    public void emailLoginAcceptsTheRightPasswordOnly() throws Exception {
        AccountSettings ok = login("jane@example.com", "pass123");
        assertEquals(0, ok.getError());
        assertEquals("Jane Doe", ok.getUserFullName());

        AccountSettings wrong = login("jane@example.com", "pass124");
        // The wrong password differs by one character from the right one and must give a nonzero
        // error with a non-empty message.
        assertTrue(wrong.getError() != 0);
        assertFalse(wrong.getMsg().isEmpty());
    }

    @Test
    public void createdAccountLogsInAndKeepsItsSession() throws Exception {
        assertTrue(body(mApi.createAccount("Max Mustermann", "max@example.com", "max-pw-1")).isSuccess());
        // The second create uses the same address with a different name and password, and it is
        // still refused.
        assertFalse("a second account with the same e-mail",
                body(mApi.createAccount("Max", "max@example.com", "other")).isSuccess());

        assertEquals(0, login("max@example.com", "max-pw-1").getError());
        // the server knows the user only by the session cookie the Factory keeps
        assertTrue(body(mApi.changePassword("max-pw-1", "max-pw-2", "max-pw-2")).isSuccess());
        // Logging in with the new password shows the change reached the same account.
        assertEquals(0, login("max@example.com", "max-pw-2").getError());
    }

    @Test
    public void featuredListHoldsTheFeaturedIssues() throws Exception {
        Full_MagazineList featured = body(mApi.getFeaturedMagazineList(10));
        assertEquals(0, featured.getResponse().getStatus());
        // Compared as sets, so the order of the featured list does not matter.
        assertEquals(new HashSet<>(java.util.Arrays.asList("1001", "1002")), new HashSet<>(ids(featured)));
    }

    @Test
    public void issuesOfASetComeInPagesOfTwenty() throws Exception {
        List<String> first = ids(body(mApi.getSingleMagazineIssueList("12", 0)));
        List<String> second = ids(body(mApi.getSingleMagazineIssueList("12", 20)));
        // Set 12 holds 25 issues: offset 0 gives 20 and offset 20 the last 5, with no id repeated;
        // offset 40 lies past the end and comes back with status 2201.
        assertEquals(20, first.size());
        assertEquals(5, second.size());
        Set<String> all = new HashSet<>(first);
        all.addAll(second);
        assertEquals(25, all.size());
        assertEquals(2201, body(mApi.getSingleMagazineIssueList("12", 40)).getResponse().getStatus());
    }

    @Test
    public void searchFindsIssuesByKeyword() throws Exception {
        assertEquals(Collections.singletonList("1002"), ids(body(mApi.getMagazineList("trails"))));
        // A search with no hits gives the same 2201 status as the page past the end.
        assertEquals(2201, body(mApi.getMagazineList("no-such-word")).getResponse().getStatus());
    }

    @Test
    public void metadataOfAnUnknownIssueIsStatus1012() throws Exception {
        // Here the status comes back as a string, unlike the numeric status of the list calls.
        assertEquals("1012", body(mApi.getMagazineMetaData("999999")).getResponse().getGetMagazineMetaData().getStatus());
        assertEquals("1001", body(mApi.getMagazineMetaData("1001")).getResponse().getGetMagazineMetaData().getMagazine().getId());
    }

    /** A purchase as Play completes it: the billing stand-in, set to paid for it, signs it. */
    private static Purchase playPurchase(String sku) throws Exception {
        // The billing service is paid only for this one purchase; the finally resets it even if
        // purchase throws, so other calls start unpaid.
        IabHelperTest.setStandInPaid();
        try {
            return new Purchase("inapp", InAppBillingStandInService.purchase("com.jaltetix", sku, "inapp", "")[0]);
        } finally {
            InAppBillingStandInService.setPaid(null);
        }
    }

    private int register(Purchase play, String token) throws Exception {
        // Only the order id, package, sku, time and token come from the Play purchase; issue 1001
        // and the other fields are fixed.
        RegInAppRequestModel purchase = RegInAppRequestModel.getInstance("1001", "magazine", "null", play.getOrderId(),
                play.getPackageName(), play.getSku(), Long.toString(play.getPurchaseTime()), 0, token, 0, "USD");
        return body(mApi.regInAppPurchase(purchase)).getResponse().getRegInAppPurchase().getRegInAppPurchase().getStatus();
    }

    @Test
    public void guestOwnsNothingUntilItsPurchaseIsRegistered() throws Exception {
        createGuest();
        assertTrue(boughtIds().isEmpty());

        Purchase play = playPurchase("com.example.issue1001");
        // A token the purchase did not come with gives status 1013 and grants nothing; the
        // purchase's own token then gives 0, and 1001 shows as bought.
        assertEquals("a token Play doesn't vouch for", 1013, register(play, "token-1"));
        assertTrue(boughtIds().isEmpty());
        assertEquals(0, register(play, play.getToken()));
        assertEquals(Collections.singleton("1001"), boughtIds());
    }

    @Test
    public void restoreGrantsTheStorePurchases() throws Exception {
        createGuest();
        assertEquals("a price-named product grants nothing", "0",
                body(mApi.restorePurchase(Collections.singletonList(playPurchase("com.jaltetix.jaltetix.single.3")))).getRestorePurchase());
        assertEquals(RemoteApiManager.RESTORE_SUCCESS_STATE,
                body(mApi.restorePurchase(Collections.singletonList(playPurchase("com.example.issue1004")))).getRestorePurchase());
        assertEquals(Collections.singleton("1004"), boughtIds());
    }

    @Test
    public void magazinePasswordOpensOnlyWithTheRightOne() throws Exception {
        assertEquals("1", body(mApi.checkMagazinePassword("1003", "secret")).getResponse().getCheckMagazinePassword().getAccess());
        // Access is "1" only for the exact password; a change of case gives "0".
        assertEquals("0", body(mApi.checkMagazinePassword("1003", "Secret")).getResponse().getCheckMagazinePassword().getAccess());
    }
}
