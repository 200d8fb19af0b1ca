package com.jaltetix.fragment.explore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.MagazineIssuesActivity;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.factory.ServerConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.publisher.PublisherServer;

/**
 * Explore (job B3), reached from the side menu: the store's tabs with their covers and the top
 * categories; a tapped cover opens the magazine's issues.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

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
    public void exploreShowsTabsAndCategoriesAndOpensIssues() throws Exception {
        FragmentChangeActivity activity = Robolectric.buildActivity(FragmentChangeActivity.class).setup().get();
        activity.switchContent(new ExploreFragment(), R.id.content_frame, "content");
        RecyclerView covers = null;
        RecyclerView categories = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            covers = activity.findViewById(R.id.rv_tab_magazines);
            categories = activity.findViewById(R.id.grid_category);
            if (covers != null && categories != null && covers.getAdapter().getItemCount() > 0
                    && categories.getAdapter().getItemCount() > 0) {
                break;
            }
            Thread.sleep(50);
        }

        TabLayout tabs = activity.findViewById(R.id.tabs_magazines);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Popular", tabs.getTabAt(0).getText());
        assertEquals(3, covers.getAdapter().getItemCount());
        assertEquals(2, categories.getAdapter().getItemCount());

        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        covers.measure(0, 0);
        covers.layout(0, 0, 1000, 400);
        covers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_cover).performClick();
        Intent issues = shadowOf(activity).getNextStartedActivity();
        assertEquals(MagazineIssuesActivity.class.getName(), issues.getComponent().getClassName());
        assertEquals("1004", ((Magazine) issues.getParcelableExtra("MAGAZINE")).getId());
        assertEquals("11", issues.getStringExtra("SET_ID"));
    }
}
