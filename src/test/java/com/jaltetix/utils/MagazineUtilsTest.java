/*
 * Checks MagazineUtils' purchase gates on issues built from XML, and how a comma-separated preview
 * list becomes page positions.
 */
package com.jaltetix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltetix.data.magazinedata.Magazine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** The purchase gates (preview only until bought, subscribe offer) and the preview pages. */
@RunWith(RobolectricTestRunner.class)
public class MagazineUtilsTest {

    /**
     * Simple XML reads the magazine non-strictly; each one has ID 1001 and set ID 10, varying only
     * price and subscription status.
     */
    private static Magazine magazine(String price, String status) throws Exception {
        return new Persister().read(Magazine.class, "<magazine><ID>1001</ID><set_ID>10</set_ID><inapp_price>"
                + price + "</inapp_price><subscription_status>" + status + "</subscription_status></magazine>", false);
    }

    @Test
    public void paidIssueIsPreviewOnlyUntilBought() throws Exception {
        Magazine paid = magazine("2.99", "paid");
        // A price above zero is payable unless the owned IDs hold 1001; a null set counts as
        // nothing owned.
        assertTrue(MagazineUtils.isIssuePayable(paid, null));
        assertTrue(MagazineUtils.isIssuePayable(paid, new HashSet<>(Collections.singleton("1002"))));
        assertFalse(MagazineUtils.isIssuePayable(paid, new HashSet<>(Collections.singleton("1001"))));
        // A zero price is not payable even with nothing owned.
        assertFalse(MagazineUtils.isIssuePayable(magazine("0", "paid"), null));
    }

    @Test
    public void subscriptionOfferedOnlyForPaidSetNotYetSubscribed() throws Exception {
        // Subscription needs status paid and set 10 absent from the subscribed set; a zero-priced
        // issue still qualifies.
        assertTrue(MagazineUtils.isMagazineSubscribable(magazine("0", "paid"), null));
        assertFalse(MagazineUtils.isMagazineSubscribable(magazine("0", "paid"), new HashSet<>(Collections.singleton("10"))));
        assertFalse(MagazineUtils.isMagazineSubscribable(magazine("2.99", "disabled"), null));
    }

    @Test
    public void previewPagesParseInTheirOrder() {
        // Spaces are trimmed, empty parts skipped and order kept: "0, 3,4,,5" gives 0, 3, 4, 5,
        // and a non-number such as x is dropped.
        assertEquals(Arrays.asList(0, 3, 4, 5), MagazineUtils.getPreviewPagePositions("0, 3,4,,5"));
        assertEquals(Arrays.asList(0, 2), MagazineUtils.getPreviewPagePositions("0,x,2"));
        // Null or empty input gives null, not an empty list.
        assertNull(MagazineUtils.getPreviewPagePositions(null));
        assertNull(MagazineUtils.getPreviewPagePositions(""));
    }
}
