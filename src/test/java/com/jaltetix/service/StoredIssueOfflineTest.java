package com.jaltetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.Page;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.dataparser.JaltetixXmlWrapper;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.qozix.tileview.TileView;
import com.jaltetix.qozix.tileview.TileViewTest;
import com.jaltetix.qozix.tileview.detail.DetailLevelPatternParserDefault;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.publisher.PublisherServer;

/**
 * Reading a stored issue without network (job R2): once kept on the device and downloaded, the
 * issue's XML reads back and the page image the reader asks for (the URL the reader builds) comes
 * from the issue's store with the publisher gone.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredIssueOfflineTest {

    @Test
    public void storedIssuePageShowsWithoutNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PublisherServer server = PublisherServer.start();
        System.setProperty(ServerConfig.PROPERTY, server.getBaseUrl());
        try {
            MagazineMobileFull issue = MagazineResDownloadServiceTest.fetchIssue("1202");
            MagazineResDownloadServiceTest.download(app, MagazineResDownloadServiceTest.storeOnDevice(app, issue));
        } finally {
            server.stop();
            System.clearProperty(ServerConfig.PROPERTY);
        }

        // No network from here on: the reader finds the issue on the device.
        assertTrue(MagazineResInfo.getInstance().getOnThisDeviceIds().contains("1202"));
        MagazineMobileFull stored = JaltetixXmlWrapper.getMagazineMobileFull1(MagazineResourceManager.getInstance().getMagazineXml("1202"));
        assertNotNull(stored);
        Magazine magazine = stored.getMagazine();
        Page page = stored.getPages().get(0);

        // The page image URL as the reader's PageFragment builds it for a portrait phone page.
        JaltetixApplication.setPageOrientation(Configuration.ORIENTATION_PORTRAIT);
        DetailLevelPatternParserDefault parser = new DetailLevelPatternParserDefault();
        String base = magazine.getHrUrl().getBase();
        String pageImage = base + parser.parseBlockPage(parser.pagefullSuffix(magazine.getHrUrl().getPageSuffix(), 0, page.getL2Type(), magazine.getLastModified()), 0);
        String tiles = parser.pagefullSuffix(base + magazine.getHrUrl().getBlockSuffixFixed(), 0, page.getL1Type(), magazine.getLastModified());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TileView tileView = new TileView(activity, magazine.getLayoutType(), false);
        tileView.setSize(page.getL2Width(), (int) (page.getL2Width() * ((double) magazine.getHeight() / magazine.getWidth())));
        tileView.setPageSize(magazine.getWidth(), magazine.getHeight());
        tileView.addDetailLevel(1, magazine.getLayoutType(), 0, magazine.getPageCount(), tiles, pageImage, magazine.getId(),
                magazine.getZ2TileWidth(), magazine.getZ2TileHeight(), magazine.getLastModified());
        tileView.setScale(tileView.getMinimumScale());
        List<Integer> loaded = TileViewTest.showAndLoad(activity, tileView);
        assertEquals(1, loaded.size());
        assertEquals(0, (int) loaded.get(0));
    }
}
