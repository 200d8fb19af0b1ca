/*
 * Round-trips Magazine and MagazineMobileFull through Parcels the way Android passes them between
 * screens: first inside an Intent extra, then inside an argument Bundle. Each test writes the
 * container to a Parcel, rewinds it and rebuilds the container from its CREATOR. It then points
 * the container at the app's class loader, reads the object back and compares fields. Both sources
 * are parsed with Simple XML. The second test reuses Full_MagazineMobileFullTest.ISSUE_REPLY, so
 * its page and active-data content matches the parse test.
 */
package com.jaltetix.data.magazinedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.data.magazinedata.activedata.GalleryActiveData;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.data.magazinedata.activedata.SoundCloudData;
import com.jaltetix.data.magazinedata.activedata.SoundData;
import com.jaltetix.data.magazinedata.activedata.YoutubeActiveData;
import com.jaltetix.data.magazinedata.magazinemobilefull.Full_MagazineMobileFull;
import com.jaltetix.data.magazinedata.magazinemobilefull.Full_MagazineMobileFullTest;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.util.List;

/**
 * An issue handed to another screen in an Intent (issues → payment, set issues) arrives whole, and
 * so does the reader's issue in the thumbnail grid's arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineTest {

    @Test
    public void issueSurvivesAnIntentExtra() throws Exception {
        // Fills most carried fields from XML: id, set, layout, page count, timestamp, page URL,
        // both prices, a subscription package, preview pages and the password flag.
        Magazine magazine = new Persister().read(Magazine.class, "<magazine><ID>1001</ID><set_ID>10</set_ID>"
                + "<title>Issue 1</title><layout_type>double_spread</layout_type><page_count>4</page_count>"
                + "<last_modified>1500000000</last_modified><hr_url><base>http://h/p/</base><page_suffix>p_%PNUM%</page_suffix></hr_url>"
                + "<price>1.5</price><inapp_price>2.99</inapp_price><subscription_status>paid</subscription_status>"
                + "<iap_subscription_packages><package><ID>77</ID><cycle>1year</cycle><price>19.99</price></package></iap_subscription_packages>"
                + "<preview_pages>0,1,2</preview_pages><password_protected>true</password_protected></magazine>", false);
        // These two are set in code rather than parsed, so they check the fields the app adds on
        // top of the reply.
        magazine.setDownloadsPercent(42.5f);
        magazine.setCroppable(true);

        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("MAGAZINE", magazine).writeToParcel(parcel, 0);
        // Rewinds so that createFromParcel reads from the start.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // The extras need the app's class loader to find the Magazine class when they are
        // unparcelled.
        intent.setExtrasClassLoader(Magazine.class.getClassLoader());
        Magazine copy = intent.getParcelableExtra("MAGAZINE");
        // Recycled only after the copy has been read out.
        parcel.recycle();

        assertEquals("1001", copy.getId());
        assertEquals("10", copy.getSetID());
        assertEquals("double_spread", copy.getLayoutType());
        assertEquals(4, copy.getPageCount());
        assertEquals(1500000000L, copy.getLastModified());
        assertEquals("p_%PNUM%", copy.getHrUrl().getPageSuffix());
        // Doubles are compared with a 0.0001 tolerance.
        assertEquals(1.5, copy.getPrice(), 0.0001);
        assertEquals(2.99, copy.getInAppPrice(), 0.0001);
        assertEquals("paid", copy.getSubscriptionStatus());
        assertEquals("1year", copy.getIapSubscriptionPackages().get(0).getCycle());
        assertEquals(19.99, copy.getIapSubscriptionPackages().get(0).getSubscriptionPrice(), 0.0001);
        assertEquals("0,1,2", copy.getPreviewPages());
        assertTrue(copy.isPasswordProtected());
        assertTrue(copy.isCroppable());
        assertEquals(42.5f, copy.getDownloadsPercent(), 0.0001f);
    }

    @Test
    public void issueWithActiveDataSurvivesTheThumbnailGridArguments() throws Exception {
        MagazineMobileFull issue = new Persister().read(Full_MagazineMobileFull.class,
                Full_MagazineMobileFullTest.ISSUE_REPLY, false).getResponse().getMagazineMobileFull();
        Bundle arguments = new Bundle();
        arguments.putParcelable("KEY_MAGAZINE_MOBILE_FULL", issue);

        Parcel parcel = Parcel.obtain();
        arguments.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle copy = Bundle.CREATOR.createFromParcel(parcel);
        // As with the Intent, the Bundle needs the app's class loader before the parcelable can be
        // read.
        copy.setClassLoader(MagazineMobileFull.class.getClassLoader());
        MagazineMobileFull copied = copy.getParcelable("KEY_MAGAZINE_MOBILE_FULL");
        parcel.recycle();

        assertEquals("1001", copied.getMagazine().getId());
        assertEquals(2, copied.getPages().size());
        // The second page has no active_data, and that null must stay null rather than turn into
        // an empty list.
        assertNull(copied.getPages().get(1).getActiveData());
        List<ActiveDataParent> active = copied.getPages().get(0).getActiveData().getList();
        // All five kinds of active data must come back as their own subclasses, which the casts
        // below check.
        assertEquals(5, active.size());
        // The hotspot URL joins server_url, image/, the UID's first two three-letter parts, then
        // the UID and file type: abcdef1001 gives image/abc/def/abcdef1001.JPG.
        assertEquals("http://h/media/1001/image/abc/def/abcdef1001.JPG", ((HotSpotActiveData) active.get(0)).getParsedURL());
        assertEquals("1,1,0,0,300,300", active.get(1).getMatrix());
        assertEquals(2, ((GalleryActiveData) active.get(1)).getGalleryImageData().size());
        assertEquals("Band", ((SoundData) active.get(2)).getArtist());
        assertTrue(active.get(3) instanceof SoundCloudData);
        assertEquals("1,1,0,0,500,500", ((YoutubeActiveData) active.get(4)).getMatrix());
    }
}
