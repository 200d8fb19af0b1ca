/*
 * Holds the shared issue reply ISSUE_REPLY and checks that Simple XML parses it into a
 * MagazineMobileFull: the magazine details, two pages, and five kinds of active data on the first
 * page. LibraryTasksTest and MagazineTest reuse the same string, so edits here change their
 * expectations too. LibraryTasksTest replaces the text <ID>1001</ID>, so that exact element must
 * stay as it is. Each active-data entry is cast to its concrete class, which checks which subclass
 * the parser chose for each element name.
 */
package com.jaltetix.data.magazinedata.magazinemobilefull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.Page;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.data.magazinedata.activedata.GalleryActiveData;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.data.magazinedata.activedata.SoundCloudData;
import com.jaltetix.data.magazinedata.activedata.SoundData;
import com.jaltetix.data.magazinedata.activedata.YoutubeActiveData;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import java.util.List;

/** The reader's issue reply (magazine, pages, hotspots and media) parsed as the XML converter does. */
public class Full_MagazineMobileFullTest {

    /** One issue of two pages; the first carries a hotspot, a gallery, a sound player, SoundCloud and YouTube. */
    public static final String ISSUE_REPLY = "<Envelope><Response><Status>0</Status><GetMagazineMobileFull><Status>0</Status>"
            + "<magazine><ID>1001</ID><title>Issue 1</title><layout_type>single_spread</layout_type><page_count>2</page_count>"
            + "<width>1000</width><height>1400</height><img_w_z2>2000</img_w_z2><img_h_z2>2800</img_h_z2>"
            + "<z2_tile_width>512</z2_tile_width><z2_tile_height>512</z2_tile_height><last_modified>1500000000</last_modified>"
            + "<hr_url><base>http://h/pages/1001/</base><page_suffix>page_%PNUM%_%Y%.%TYPE%</page_suffix>"
            + "<block_suffix_fixed>tile_%PNUM%_%Y%_%X%.%TYPE%</block_suffix_fixed></hr_url>"
            + "<inapp_price>2.99</inapp_price><preview_pages>0,1</preview_pages></magazine>"
            + "<pages>"
            + "<page><l1_type>jpg</l1_type><l2_type>jpg</l2_type><width>1000</width><height>1400</height><l2_width>2000</l2_width>"
            + "<active_data>"
            + "<hotspot><shape>rect</shape><link>media:JImage</link><mask>-50,-50,0,0,50,50</mask><matrix>1,1,0,0,100,100</matrix>"
            + "<url><server_url>http://h/media/1001/</server_url><file_type>JPG</file_type><UID>abcdef1001</UID></url></hotspot>"
            + "<gallery><shape>rect</shape><galleryID>5</galleryID><time>3</time><mode>center</mode>"
            + "<mask>-50,-50,0,0,50,50</mask><matrix>1,1,0,0,300,300</matrix>"
            + "<image><title>One</title><url><server_url>http://h/media/1001/</server_url><file_type>PNG</file_type><UID>ghijkl1001</UID></url></image>"
            + "<image><title>Two</title><url><server_url>http://h/media/1001/</server_url><file_type>PNG</file_type><UID>mnopqr1001</UID></url></image>"
            + "</gallery>"
            + "<sound_player><url><server_url>http://h/media/1001/</server_url><file_type>MP3</file_type><UID>stuvwx1001</UID></url>"
            + "<artist>Band</artist><title>Song</title></sound_player>"
            + "<sound_cloud><link>https://soundcloud.com/a/b</link></sound_cloud>"
            + "<youtube><link>yt123</link><mask>-50,-50,0,0,50,50</mask><matrix>1,1,0,0,500,500</matrix></youtube>"
            + "</active_data></page>"
            + "<page><l1_type>jpg</l1_type><l2_type>jpg</l2_type><width>1000</width><height>1400</height><l2_width>2000</l2_width></page>"
            + "</pages></GetMagazineMobileFull></Response></Envelope>";

    @Test
    public void issueWithPagesAndActiveDataParsesFromTheReply() throws Exception {
        // A non-strict read through the envelope, response and GetMagazineMobileFull wrappers down
        // to the issue.
        MagazineMobileFull issue = new Persister().read(Full_MagazineMobileFull.class, ISSUE_REPLY, false)
                .getResponse().getMagazineMobileFull();

        assertEquals(0, issue.getStatus());
        Magazine magazine = issue.getMagazine();
        assertEquals("single_spread", magazine.getLayoutType());
        // last_modified parses into a long.
        assertEquals(1500000000L, magazine.getLastModified());
        assertEquals("http://h/pages/1001/", magazine.getHrUrl().getBase());
        // The z2 tile width comes from z2_tile_width, which is 512 here.
        assertEquals(512, magazine.getZ2TileWidth());
        assertEquals(2, issue.getPages().size());
        Page page = issue.getPages().get(0);
        assertEquals(2000, page.getL2Width());

        // The list keeps the order of the elements inside active_data: hotspot, gallery, sound
        // player, SoundCloud and YouTube.
        List<ActiveDataParent> active = page.getActiveData().getList();
        assertEquals(5, active.size());
        HotSpotActiveData hotspot = (HotSpotActiveData) active.get(0);
        // The type codes 0, 15, 18 and 17 are pinned exactly as they come out, so changing a
        // subclass's code fails here.
        assertEquals(0, hotspot.getActiveDataType());
        assertEquals("media:JImage", hotspot.getLink());
        assertEquals("1,1,0,0,100,100", hotspot.getMatrix());
        // Built from server_url, then image/, then the UID split into abc/def, then the UID and
        // file_type.
        assertEquals("http://h/media/1001/image/abc/def/abcdef1001.JPG", hotspot.getParsedURL());
        GalleryActiveData gallery = (GalleryActiveData) active.get(1);
        assertEquals(15, gallery.getActiveDataType());
        assertEquals("center", gallery.getMode());
        assertEquals(2, gallery.getGalleryImageData().size());
        // The gallery keeps its image order; the second UID, mnopqr1001, gives
        // image/mno/pqr/mnopqr1001.PNG.
        assertEquals("http://h/media/1001/image/mno/pqr/mnopqr1001.PNG",
                gallery.getGalleryImageData().get(1).getActiveDataUrl().getPath());
        SoundData sound = (SoundData) active.get(2);
        assertEquals(18, sound.getActiveDataType());
        assertEquals("Band", sound.getArtist());
        // Sound files go under sound/ instead of image/, with the same UID split: stu/vwx.
        assertEquals("http://h/media/1001/sound/stu/vwx/stuvwx1001.MP3", sound.getActiveDataUrl().getPath());
        assertTrue(active.get(3) instanceof SoundCloudData);
        assertEquals(17, active.get(3).getActiveDataType());
        assertTrue(active.get(4) instanceof YoutubeActiveData);
        // YouTube keeps the link text exactly as given in the reply.
        assertEquals("yt123", active.get(4).getLink());
    }
}
