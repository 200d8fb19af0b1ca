/*
 * Checks the round trip used for issues kept on the device. A canned issue reply is parsed with
 * Simple XML's Persister, written back to XML by JaltetixXmlWrapper.toXml and read again by
 * getMagazineMobileFull. The result must keep the magazine fields, the pages and the typed
 * active-data items. A second test feeds three kinds of bad input and expects null rather than an
 * exception.
 */
package com.jaltetix.dataparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.data.magazinedata.activedata.SoundData;
import com.jaltetix.data.magazinedata.magazinemobilefull.Full_MagazineMobileFull;
import com.jaltetix.data.magazinedata.magazinemobilefull.Full_MagazineMobileFullTest;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

/** An issue kept on the device to read offline is read back as it was stored. */
@RunWith(RobolectricTestRunner.class)
public class JaltetixXmlWrapperTest {

    @Test
    public void storedIssueReadsBackAsStored() throws Exception {
        // Passing false as the strict flag lets Persister skip elements in the reply that the
        // mapped classes do not declare.
        MagazineMobileFull issue = new Persister().read(Full_MagazineMobileFull.class,
                Full_MagazineMobileFullTest.ISSUE_REPLY, false).getResponse().getMagazineMobileFull();

        MagazineMobileFull stored = JaltetixXmlWrapper.getMagazineMobileFull(JaltetixXmlWrapper.toXml(issue));

        assertEquals("1001", stored.getMagazine().getId());
        assertEquals("0,1", stored.getMagazine().getPreviewPages());
        assertEquals("tile_%PNUM%_%Y%_%X%.%TYPE%", stored.getMagazine().getHrUrl().getBlockSuffixFixed());
        assertEquals(2, stored.getPages().size());
        // The first page's active data is a mixed list: index 0 must come back as a
        // HotSpotActiveData and index 2 as a SoundData, so the casts also check that each item's
        // concrete type survives the round trip.
        assertEquals(5, stored.getPages().get(0).getActiveData().getList().size());
        assertEquals("http://h/media/1001/image/abc/def/abcdef1001.JPG",
                ((HotSpotActiveData) stored.getPages().get(0).getActiveData().getList().get(0)).getParsedURL());
        assertEquals("Song", ((SoundData) stored.getPages().get(0).getActiveData().getList().get(2)).getTitle());
    }

    @Test
    public void missingOrBrokenStoredIssueGivesNull() {
        // Three failure shapes are checked: no text at all, a well-formed document with a
        // different root, and the expected root cut off inside an element; each must give null.
        assertNull(JaltetixXmlWrapper.getMagazineMobileFull(""));
        assertNull(JaltetixXmlWrapper.getMagazineMobileFull("<html><body>not found</body></html>"));
        assertNull(JaltetixXmlWrapper.getMagazineMobileFull("<GetMagazineMobileFull><pages>"));
    }
}
