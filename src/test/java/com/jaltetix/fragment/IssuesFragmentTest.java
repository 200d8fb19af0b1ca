package com.jaltetix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.activity.MagazineIssuesActivity;
import com.jaltetix.adapter.IssuesAdapter;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.publisher.PublisherServer;

/**
 * Issues of one magazine (job B7), opened as explore and search open them: banner, the tapped
 * issue as header, then the set's issues 20 at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuesFragmentTest {

    private static PublisherServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = PublisherServer.start();
        System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(ServerConfig.PROPERTY);
        sServer.stop();
    }

    @Test
    public void issuesOfAMagazinePageBy20() throws Exception {
        Magazine weekly = new RemoteApiManager().getMagazineList("Weekly").execute().body().getResponse().getMagazineList().get(0);
        Intent intent = new Intent().putExtra("MAGAZINE", weekly).putExtra("SET_ID", weekly.getSetID())
                .putExtra("MAGAZINE_TITLE", weekly.getSetTitle());
        MagazineIssuesActivity activity = Robolectric.buildActivity(MagazineIssuesActivity.class, intent).setup().get();

        RecyclerView grid = activity.findViewById(R.id.rv_issues);
        waitForCount(grid, 22);
        // Banner, header, then the first 20 of the set's 25 issues.
        assertEquals(22, grid.getAdapter().getItemCount());
        assertTrue(((IssuesAdapter) grid.getAdapter()).isContentItem(2));
        assertEquals("Weekly Brief", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        for (int i = 0; i < 5 && grid.getAdapter().getItemCount() == 22; i++) {
            grid.scrollBy(0, 100000);
            waitForCount(grid, 27);
        }
        assertEquals(27, grid.getAdapter().getItemCount());
    }

    private static void waitForCount(RecyclerView grid, int count) throws InterruptedException {
        for (int i = 0; i < 100 && grid.getAdapter().getItemCount() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
