/*
 * Exercises navigation from the launcher screen. Each test launches through StartTest.launch,
 * moves on by taps, and asserts either what the started intents carry or what the content fragment
 * shows. Taps are checked through the intents Robolectric records instead of real starts; where
 * the next screen matters, the test builds that activity from the recorded intent. Helpers lay
 * lists out before touching rows, because RecyclerView creates row views only during layout, and
 * they poll the main looper while network and image work completes. Expected counts and titles are
 * those of the catalogue served by PublisherTestBase's server.
 */
package com.jaltetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetix.PublisherTestBase;
import com.jaltetix.R;
import com.jaltetix.StartTest;
import com.jaltetix.activity.tablet.ExploreTabCategoryActivity;
import com.jaltetix.activity.tablet.ExploreTabSubCategoryActivity;
import com.jaltetix.data.category.TopCategory;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.glide.utils.customview.GlideView;
import com.jaltetix.interfaces.OnReTryConnectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Browsing from the launcher: featured covers on phone and tablet, Explore, and a top
 * and a sub category, against the publisher stand-in's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeaturedAndExploreJobsTest extends PublisherTestBase {

    /**
     * Resource qualifiers: a portrait phone of 360 by 640 dp and a large landscape tablet of 1024
     * by 768 dp.
     */
    private static final String PHONE = "w360dp-h640dp-port";
    private static final String TABLET = "w1024dp-h768dp-large-land";

    /** Taps a view and returns the activity it started. */
    private static Intent tap(Activity host, View view) {
        // Click handlers may post work to the main looper; idling runs it before the started
        // intent is read.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity also consumes the intent, so the next tap reads its own.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull("nothing opened", started);
        return started;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // activity has no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays a list out and returns the view of one of its rows. */
    private static View row(RecyclerView list, int position) {
        // measure(0, 0) passes UNSPECIFIED specs, and the 2000 by 2000 layout then binds the rows
        // that fit. A position outside that area has no holder, and the call below then throws
        // NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 2000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the side menu and taps a row of its top list (0 Featured, 1 Explore, 2 Library). */
    private static void openFromMenu(FragmentActivity activity, int row) throws Exception {
        ((FragmentChangeActivity) activity).getSlidingMenu().showMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the menu fragment by its tag navigation_menu, then its top list by the id rv_main.
        RecyclerView menu = activity.getSupportFragmentManager().findFragmentByTag("navigation_menu")
                .getView().findViewById(R.id.rv_main);
        row(menu, row).performClick();
        // settle waits for the content that the tapped row loads.
        StartTest.settle();
    }

    /** Waits until the grid of magazines inside {@code root} holds at least {@code count}. */
    private static RecyclerView grid(View root, int count) throws InterruptedException {
        RecyclerView grid = null;
        // Up to 100 rounds of 50 ms, about five seconds. The grid is returned even if it never
        // reaches count, and may be null, so the caller's assertion reports the shortfall.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            grid = root.findViewById(R.id.rv_magazines);
            // The grid is missing until the fragment's view is inflated, so a null grid just means
            // another round.
            if (grid != null && grid.getAdapter().getItemCount() >= count) {
                break;
            }
            Thread.sleep(50);
        }
        return grid;
    }

    @Test
    @Config(qualifiers = PHONE)
    public void featuredCoversOnPhoneOpenReaderAndSubscribe() throws Exception {
        FragmentActivity activity = StartTest.launch();
        // The pager holds one page per featured issue.
        ViewPager covers = activity.findViewById(R.id.explore_pager);
        // The stand-in's featured issues: 1001 Summer Games (paid) and 1002 Mountain Trails.
        assertEquals(2, covers.getAdapter().getCount());
        // getChildAt(0) is the first page's view, whose GlideView holds the cover ImageView.
        GlideView cover = covers.getChildAt(0).findViewById(R.id.view_image);
        // A drawable here means the cover image finished loading within settle.
        assertNotNull("no cover", cover.getIvCover().getDrawable());
        assertNotNull("no blurred background", ((ImageView) activity.findViewById(R.id.blurring_view)).getDrawable());

        // Read opens the reader with the shown issue's id as a String extra under MAGAZINE_ID.
        Intent reader = tap(activity, activity.findViewById(R.id.btn_read));
        assertEquals(MagazineViewerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("1001", reader.getStringExtra("MAGAZINE_ID"));
        // Subscribe passes the whole Magazine as a Parcelable under extra_magazine.
        Intent subscribe = tap(activity, activity.findViewById(R.id.btn_subscribe));
        assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
        assertEquals("1001", ((Magazine) subscribe.getParcelableExtra("extra_magazine")).getId());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void featuredCoversOnTabletSelectFromTheStrip() throws Exception {
        FragmentActivity activity = StartTest.launch();
        // On the tablet the content fragment's view is a panel that describes the selected cover.
        View panel = activity.getSupportFragmentManager().findFragmentByTag("content").getView();
        // Before any tap the panel shows the first featured issue.
        assertEquals("Summer Games", ((TextView) panel.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView strip = activity.findViewById(R.id.rv_featured);
        assertEquals(2, strip.getAdapter().getItemCount());
        // The strip's covers, as laid out on the screen.
        assertNotNull(((ImageView) strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_cover))
                .getDrawable());

        // Tapping the second cover selects it; settle waits for the panel and the blurred
        // background to update.
        row(strip, 1).findViewById(R.id.iv_cover).performClick();
        StartTest.settle();
        assertEquals("Mountain Trails", ((TextView) panel.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Walking routes and travel notes for the summer.",
                ((TextView) panel.findViewById(R.id.tv_description)).getText().toString());
        assertNotNull("no blurred background", ((ImageView) activity.findViewById(R.id.blurring_view)).getDrawable());
        // Read and subscribe now follow the selection: issue 1002 instead of 1001.
        Intent reader = tap(activity, activity.findViewById(R.id.btn_read));
        assertEquals("1002", reader.getStringExtra("MAGAZINE_ID"));
        Intent subscribe = tap(activity, activity.findViewById(R.id.btn_subscribe));
        assertEquals("1002", ((Magazine) subscribe.getParcelableExtra("extra_magazine")).getId());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void exploreShowsTabsAndTopCategoriesAndOpensIssues() throws Exception {
        FragmentActivity activity = StartTest.launch();
        // Row 1 of the side menu is Explore.
        openFromMenu(activity, 1);
        TabLayout tabs = activity.findViewById(R.id.tabs_magazines);
        assertEquals("Popular", tabs.getTabAt(0).getText());
        assertEquals("New", tabs.getTabAt(1).getText());
        RecyclerView magazines = activity.findViewById(R.id.rv_tab_magazines);
        // The Popular tab's list holds three magazines.
        assertEquals(3, magazines.getAdapter().getItemCount());
        // Sports and News.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.grid_category)).getAdapter().getItemCount());

        // Tapping the first cover opens MagazineIssuesActivity with the Magazine Parcelable under
        // MAGAZINE.
        Intent issues = tap(activity, row(magazines, 0).findViewById(R.id.iv_cover));
        assertEquals(MagazineIssuesActivity.class.getName(), issues.getComponent().getClassName());
        assertEquals("1001", ((Magazine) issues.getParcelableExtra("MAGAZINE")).getId());
        // Builds the screen from the recorded intent, as Android would start it.
        Activity opened = Robolectric.buildActivity(MagazineIssuesActivity.class, issues).setup().get();
        // The opened screen is expected to carry the title Set Ten in its toolbar.
        assertEquals("Set Ten", text(opened, R.id.toolbar_title));
    }

    /** On a landscape tablet the top categories run as a column beside the tabs and the cover strip. */
    @Test
    @Config(qualifiers = TABLET)
    public void exploreOnTabletShowsTheTopCategoriesBesideTheStrip() throws Exception {
        FragmentActivity activity = StartTest.launch();
        openFromMenu(activity, 1);
        RecyclerView strip = activity.findViewById(R.id.rv_tab_magazines);
        // Three covers in the strip, the same count as the phone's list.
        assertEquals(3, strip.getAdapter().getItemCount());
        RecyclerView categories = activity.findViewById(R.id.grid_category);
        // The categories list must be taller than wide, with each of its laid-out rows inside it.
        IssuesAndSearchJobsTest.assertRowsFitColumn(categories);
        Rect column = new Rect();
        Rect beside = new Rect();
        // getGlobalVisibleRect fills each Rect with the view's visible bounds in window
        // coordinates.
        categories.getGlobalVisibleRect(column);
        strip.getGlobalVisibleRect(beside);
        // Beside and at least as tall: the column ends at or left of where the strip begins, and
        // reaches above the strip's top and below its bottom. A failure prints both Rects.
        assertTrue(column + " " + beside, column.right <= beside.left && column.top <= beside.top && column.bottom >= beside.bottom);
        StartTest.screenshot(activity, "explore-tablet");
    }

    @Test
    @Config(qualifiers = PHONE)
    public void topCategoryOnPhoneHasPopularAndSubCategoryTabs() throws Exception {
        FragmentActivity activity = StartTest.launch();
        openFromMenu(activity, 1);
        // Row 1 of the category grid is News; on the phone it opens ExplorePagerCategoryActivity.
        Intent news = tap(activity, row(activity.findViewById(R.id.grid_category), 1));
        assertEquals(ExplorePagerCategoryActivity.class.getName(), news.getComponent().getClassName());

        Activity category = Robolectric.buildActivity(ExplorePagerCategoryActivity.class, news).setup().get();
        TabLayout tabs = category.findViewById(R.id.tabs);
        // One Popular tab plus one tab per sub-category, here World and Business.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Popular", tabs.getTabAt(0).getText());
        assertEquals("World", tabs.getTabAt(1).getText());
        assertEquals("Business", tabs.getTabAt(2).getText());
        // News holds 27 issues: pages of 20, the next one loaded on scrolling to the end.
        View pager = category.findViewById(R.id.viewpager);
        // Waits for the first page of 20 in the Popular tab's grid.
        RecyclerView popular = grid(pager, 20);
        // Scrolling to the last loaded row and then far past it reaches the end, which asks for
        // the next page.
        popular.scrollToPosition(19);
        popular.scrollBy(0, 100000);
        // 27 is the first page's 20 plus the 7 of the second page.
        assertEquals(27, grid(pager, 27).getAdapter().getItemCount());

        // A top category without sub-categories opens with its "Popular" tab alone.
        ((TopCategory) news.getBundleExtra("BUNDLE_TOP_CATEGORY").getParcelable("TOP_CATEGORY")).getCategories().clear();
        // The same intent is used again, now with an empty sub-category list.
        Activity alone = Robolectric.buildActivity(ExplorePagerCategoryActivity.class, news).setup().get();
        assertEquals(1, ((TabLayout) alone.findViewById(R.id.tabs)).getTabCount());
    }

    /**
     * With the publisher out of reach the featured covers show the empty state, again in the view
     * rebuilt by a rotation; Explore, opened then, loads its tabs and categories after a rotation.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void failedLoadsShowTheEmptyStateAndLoadAgainAfterARotation() throws Exception {
        // Declared outside the try so the activity can be recreated after the server is restored.
        ActivityController<FragmentChangeActivity> home;
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:1");
        try {
            // Starts the home activity while every request fails.
            home = Robolectric.buildActivity(FragmentChangeActivity.class).setup();
            StartTest.settle();
            // recreate stands for a rotation: the activity and the content fragment's view are
            // rebuilt.
            home.recreate();
            ((OnReTryConnectionListener) home.get().getSupportFragmentManager().findFragmentByTag("content")).onReTry();
            StartTest.settle();
            // A ViewStub leaves the hierarchy once inflated, so a null lookup means the empty
            // state was inflated in the new view.
            assertNull("empty state not inflated in the new view", home.get().findViewById(R.id.view_stub_no_magazine));
            // Explore is opened while the loads still fail.
            openFromMenu(home.get(), 1);
        } finally {
            // Restored in finally, so a failed assertion does not leave the later tests pointed at
            // the refusing address.
            System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
        }
        // With the server back, the rotation rebuilds Explore and its loads succeed.
        home.recreate();
        StartTest.settle();
        assertEquals(3, ((RecyclerView) home.get().findViewById(R.id.rv_tab_magazines)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) home.get().findViewById(R.id.grid_category)).getAdapter().getItemCount());
        View explore = home.get().getSupportFragmentManager().findFragmentByTag("content").getView();
        // The progress text must be hidden once the loads have landed.
        assertFalse(explore.findViewById(R.id.progress_textView).isShown());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void topAndSubCategoryOnTablet() throws Exception {
        FragmentActivity activity = StartTest.launch();
        openFromMenu(activity, 1);
        // Row 0 of the category grid is Sports; on the tablet it opens ExploreTabCategoryActivity.
        Intent sports = tap(activity, row(activity.findViewById(R.id.grid_category), 0));
        assertEquals(ExploreTabCategoryActivity.class.getName(), sports.getComponent().getClassName());

        Activity top = Robolectric.buildActivity(ExploreTabCategoryActivity.class, sports).setup().get();
        // Sports' popular issues are 1001 and 1002; its sub-categories Soccer and Tennis.
        assertEquals(2, grid(top.getWindow().getDecorView(), 2).getAdapter().getItemCount());
        // The toolbar shows the top category's name.
        assertEquals("Sports", text(top, R.id.toolbar_title));
        IssuesAndSearchJobsTest.assertRowsFitColumn(top.findViewById(R.id.grid_category));
        // Row 1 of the sub-category column is Tennis, which the intent passes by name under
        // CATEGORY_NAME.
        Intent tennis = tap(top, row(top.findViewById(R.id.grid_category), 1));
        assertEquals(ExploreTabSubCategoryActivity.class.getName(), tennis.getComponent().getClassName());
        assertEquals("Tennis", tennis.getStringExtra("CATEGORY_NAME"));

        Activity sub = Robolectric.buildActivity(ExploreTabSubCategoryActivity.class, tennis).setup().get();
        // The Tennis sub-category holds one issue.
        assertEquals(1, grid(sub.getWindow().getDecorView(), 1).getAdapter().getItemCount());
    }
}
