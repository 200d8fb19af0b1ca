package com.jaltetix.fragment.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jaltetix.R;
import com.jaltetix.activity.ExplorePagerCategoryActivity;
import com.jaltetix.activity.MagazineIssuesActivity;
import com.jaltetix.data.category.TopCategory;
import com.jaltetix.data.category.TypesWithCategory;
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
 * A top category on phones (job B4): "Popular" and a tab a sub-category, each a grid of the
 * category's magazines paged by 20; a tapped magazine opens its issues.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreCategoryTest {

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
    public void topCategoryPagesItsMagazinesAndOpensTheirIssues() throws Exception {
        TopCategory news = null;
        for (TypesWithCategory type : new RemoteApiManager().getTypesWithTranslatedCategories().execute().body()
                .getResponse().getTypeWithCategories()) {
            for (TopCategory top : type.getTopCategories()) {
                if ("NEWS".equals(top.getKey())) {
                    news = top;
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("TOP_CATEGORY", news);
        Intent intent = new Intent().putExtra("BUNDLE_TOP_CATEGORY", bundle)
                .putExtra("TOP_CATEGORY_URL", "http://h/%top_key%_%type%_%size%.jpg")
                .putExtra("SUB_CATEGORY_URL", "http://h/%top_key%_%sub_key%_%type%_%size%.jpg");
        ExplorePagerCategoryActivity activity = Robolectric.buildActivity(ExplorePagerCategoryActivity.class, intent)
                .setup().get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Popular", tabs.getTabAt(0).getText());
        assertEquals("World", tabs.getTabAt(1).getText());

        RecyclerView popular = (RecyclerView) waitForItems(activity.findViewById(R.id.viewpager), 20);
        for (int i = 0; i < 5 && popular.getAdapter().getItemCount() == 20; i++) {
            popular.scrollToPosition(popular.getAdapter().getItemCount() - 1);
            popular.scrollBy(0, 100000);
            waitForItems(activity.findViewById(R.id.viewpager), 21);
        }
        assertEquals(27, popular.getAdapter().getItemCount());

        popular.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        popular.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_cover).performClick();
        Intent issues = shadowOf(activity).getNextStartedActivity();
        assertEquals(MagazineIssuesActivity.class.getName(), issues.getComponent().getClassName());
        Magazine magazine = issues.getParcelableExtra("MAGAZINE");
        assertNotNull(magazine);
        assertEquals(magazine.getSetID(), issues.getStringExtra("SET_ID"));
        assertEquals(magazine.getSetTitle(), issues.getStringExtra("MAGAZINE_TITLE"));
    }

    /** Waits until the shown page's grid holds at least {@code count} magazines, and returns it. */
    private static RecyclerView waitForItems(View pager, int count) throws InterruptedException {
        RecyclerView grid = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            grid = pager.findViewById(R.id.rv_magazines);
            if (grid != null && grid.getAdapter().getItemCount() >= count) {
                break;
            }
            Thread.sleep(50);
        }
        return grid;
    }
}
