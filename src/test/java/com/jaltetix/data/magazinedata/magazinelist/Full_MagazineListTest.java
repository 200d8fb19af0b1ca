/*
 * Parses issue-list replies with Simple XML's Persister in non-strict mode, the form that
 * featured, set and search lists share. One reply holds two magazines: a paid one with a
 * subscription package, and a locked one with a zero price and no package. The other reply carries
 * only a status code and no list.
 */
package com.jaltetix.data.magazinedata.magazinelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltetix.data.magazinedata.Magazine;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/** An issue list reply (featured, issues of a set, search) parsed as the XML converter does. */
public class Full_MagazineListTest {

    @Test
    public void issueListParsesFromTheReply() throws Exception {
        // The non-strict read (false) lets extra elements such as Header and unknown pass without
        // failing the parse.
        String xml = "<Envelope><Header/><Response><Status>0</Status><GetMagazineList>"
                + "<magazine><ID>1001</ID><set_ID>10</set_ID><set_title>Set Ten</set_title><title>Issue 1</title>"
                + "<first_page>http://h/c/1001/s.jpg</first_page><layout_type>double_spread</layout_type>"
                + "<page_count>4</page_count><inapp_price>2.99</inapp_price><iap_product_id>com.example.issue1001</iap_product_id>"
                + "<subscription_status>paid</subscription_status><latest_issue_state>1</latest_issue_state>"
                + "<iap_subscription_packages><package><ID>77</ID><product_id>com.example.sub.1year</product_id>"
                + "<cycle>1year</cycle><price>19.99</price></package></iap_subscription_packages>"
                + "<preview_pages>0,1,2</preview_pages><password_protected>false</password_protected><unknown>x</unknown></magazine>"
                + "<magazine><ID>1003</ID><title>Locked</title><inapp_price>0</inapp_price>"
                + "<password_protected>true</password_protected></magazine>"
                + "</GetMagazineList></Response></Envelope>";
        Full_MagazineList.Response response = new Persister().read(Full_MagazineList.class, xml, false).getResponse();

        assertEquals(0, response.getStatus());
        assertEquals(2, response.getMagazineList().size());
        Magazine paid = response.getMagazineList().get(0);
        assertEquals("1001", paid.getId());
        assertEquals("10", paid.getSetID());
        assertEquals("Set Ten", paid.getSetTitle());
        assertEquals("double_spread", paid.getLayoutType());
        assertEquals(4, paid.getPageCount());
        // inapp_price parses into a double, compared with a tolerance.
        assertEquals(2.99, paid.getInAppPrice(), 0.0001);
        assertEquals("paid", paid.getSubscriptionStatus());
        assertEquals(1, paid.getLatestIssueState());
        assertEquals("com.example.sub.1year", paid.getIapSubscriptionPackages().get(0).getProductId());
        assertEquals(19.99, paid.getIapSubscriptionPackages().get(0).getSubscriptionPrice(), 0.0001);
        assertEquals("0,1,2", paid.getPreviewPages());
        // The password_protected text true or false maps to a boolean, checked both ways across
        // the two magazines.
        assertFalse(paid.isPasswordProtected());
        assertTrue(response.getMagazineList().get(1).isPasswordProtected());
        // The locked issue has no package element, so its package list is null, not empty.
        assertNull(response.getMagazineList().get(1).getIapSubscriptionPackages());
    }

    @Test
    public void noMagazineReplyGivesStatus2201AndNoList() throws Exception {
        String xml = "<Envelope><Response><Status>2201</Status></Response></Envelope>";
        Full_MagazineList.Response response = new Persister().read(Full_MagazineList.class, xml, false).getResponse();
        assertEquals(2201, response.getStatus());
        // Without GetMagazineList the response keeps the status and leaves the list null, so
        // callers must check for null.
        assertNull(response.getMagazineList());
    }
}
