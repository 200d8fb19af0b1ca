package com.jaltetix.activity.tablet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.data.category.TopCategory;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.publisher.PublisherServer;

/**
 * A top and a sub category on tablets (job B5): the top category shows its sub-categories and its
 * popular magazines; a sub-category tap opens that category's magazines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class ExploreTabCategoryTest {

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
    public void tabletCategoryShowsSubCategoriesAndTheirMagazines() throws Exception {
        TopCategory sports = new RemoteApiManager().getTypesWithTranslatedCategories().execute().body()
                .getResponse().getTypeWithCategories().get(0).getTopCategories().get(0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("TOP_CATEGORY", sports);
        Intent intent = new Intent().putExtra("BUNDLE_TOP_CATEGORY", bundle)
                .putExtra("TOP_CATEGORY_URL", "http://h/%top_key%.jpg").putExtra("SUB_CATEGORY_URL", "http://h/%sub_key%.jpg");
        ExploreTabCategoryActivity top = Robolectric.buildActivity(ExploreTabCategoryActivity.class, intent).setup().get();
        RecyclerView popular = waitForGrid(top);

        assertEquals("Sports", ((TextView) top.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(2, popular.getAdapter().getItemCount());
        RecyclerView subCategories = top.findViewById(R.id.grid_category);
        assertEquals(2, subCategories.getAdapter().getItemCount());

        subCategories.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent sub = shadowOf(top).getNextStartedActivity();
        assertEquals(ExploreTabSubCategoryActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("Tennis", sub.getStringExtra("CATEGORY_NAME"));

        ExploreTabSubCategoryActivity tennis = Robolectric.buildActivity(ExploreTabSubCategoryActivity.class, sub).setup().get();
        assertEquals(1, waitForGrid(tennis).getAdapter().getItemCount());
    }

    private static RecyclerView waitForGrid(android.app.Activity activity) throws InterruptedException {
        RecyclerView grid = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            grid = activity.findViewById(R.id.rv_magazines);
            if (grid != null && grid.getAdapter().getItemCount() > 0) {
                break;
            }
            Thread.sleep(50);
        }
        return grid;
    }
}
