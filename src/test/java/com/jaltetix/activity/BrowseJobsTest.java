package com.jaltetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.StartTest;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.fragment.IssuesFragment;
import com.jaltetix.fragment.IssuesTabFragment;
import com.jaltetix.fragment.MultiSetFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import stubs.publisher.PublisherServer;

/** Browsing jobs B6-B10, from the launcher against the publisher stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class BrowseJobsTest {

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

    /** Idles the main looper until {@code done} holds (about five seconds at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 100);
    }

    public static void waitFor(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a list out on a phone-wide, tall area so its rows exist. */
    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        return list;
    }

    /** Checks that {@code from} started an activity of {@code type}, and starts it. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Whether a visible view under {@code view} shows {@code text}. */
    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the side menu and taps a row of its top list. */
    public static void tapMenu(FragmentChangeActivity home, int row) {
        home.getSlidingMenu().showMenu();
        Fragment menu = home.getSupportFragmentManager().findFragmentByTag("navigation_menu");
        laidOut((RecyclerView) menu.getView().findViewById(R.id.rv_main))
                .findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launcher, side menu Explore, toolbar search. */
    private static SearchActivity openSearch() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) StartTest.launch();
        tapMenu(home, 1);
        assertEquals("ExploreFragment", home.getSupportFragmentManager().findFragmentByTag("content").getClass().getSimpleName());
        shadowOf(home).clickMenuItem(R.id.menu_search);
        return follow(home, SearchActivity.class);
    }

    /** Types a query (no keyboard search) and waits for the debounced results. */
    private static RecyclerView type(SearchActivity search, String query) throws Exception {
        RecyclerView results = (RecyclerView) search.findViewById(R.id.rv_search_result);
        ((SearchView) search.findViewById(R.id.searchview)).setQuery(query, false);
        Thread.sleep(1100);
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        return laidOut(results);
    }

    /** Searches, taps the first result and waits for at least {@code count} rows of its issues. */
    private static MagazineIssuesActivity openIssues(String query, int count) throws Exception {
        SearchActivity search = openSearch();
        type(search, query).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_cover).performClick();
        MagazineIssuesActivity issues = follow(search, MagazineIssuesActivity.class);
        RecyclerView grid = (RecyclerView) issues.findViewById(R.id.rv_issues);
        waitFor(() -> grid.getAdapter().getItemCount() >= count);
        laidOut(grid);
        return issues;
    }

    @Test
    public void b6SearchTypedOrKeyboardShowsResultsOrNoResult() throws Exception {
        SearchActivity search = openSearch();
        RecyclerView results = (RecyclerView) search.findViewById(R.id.rv_search_result);
        // An empty query sends nothing: no results and no "no result" view, even after the
        // debounce.
        Thread.sleep(1100);
        waitFor(() -> !(search.findViewById(R.id.search_no_result) instanceof ViewStub));
        assertTrue(search.findViewById(R.id.search_no_result) instanceof ViewStub);
        assertEquals(0, results.getAdapter().getItemCount());

        // Typed: the debounced query finds the stand-in's matching issues.
        assertEquals(2, type(search, "summer").getAdapter().getItemCount());

        // Keyboard search for a word nothing holds: the "no result" view.
        SearchView field = (SearchView) search.findViewById(R.id.searchview);
        field.setQuery("zeppelin", false);
        ((EditText) field.findViewById(android.support.v7.appcompat.R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getAdapter().getItemCount() == 0);
        assertEquals(0, results.getAdapter().getItemCount());
        assertTrue(shows(search.getWindow().getDecorView(), search.getString(R.string.search_no_result)));
    }

    @Test
    public void b7IssuesOfAMagazineHeaderGridPagingBanner() throws Exception {
        MagazineIssuesActivity issues = openIssues("weekly", 22);
        RecyclerView grid = (RecyclerView) issues.findViewById(R.id.rv_issues);
        assertEquals("Weekly Brief", ((TextView) issues.findViewById(R.id.toolbar_title)).getText().toString());
        // The banner, the header issue and the first page of 20.
        assertEquals(22, grid.getAdapter().getItemCount());
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(2, layout.getSpanCount());
        assertEquals(2, layout.getSpanSizeLookup().getSpanSize(0));
        assertEquals(2, layout.getSpanSizeLookup().getSpanSize(1));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(2));
        assertEquals("Weekly Brief #1", ((TextView) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Weekly Brief #2", ((TextView) grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tv_title)).getText().toString());
        waitFor(() -> ((ImageView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_banner)).getDrawable() != null);
        assertNotNull(((ImageView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_banner)).getDrawable());

        // Scrolling to the end loads the rest of the set's 25 issues.
        for (int i = 0; i < 5 && grid.getAdapter().getItemCount() == 22; i++) {
            grid.scrollBy(0, 100000);
            waitFor(() -> grid.getAdapter().getItemCount() > 22);
        }
        assertEquals(27, grid.getAdapter().getItemCount());
    }

    @Test
    public void b8SelectedIssueShowsCoverTitleDescriptionReadSubscribe() throws Exception {
        MagazineIssuesActivity issues = openIssues("summer", 4);
        ((RecyclerView) issues.findViewById(R.id.rv_issues)).findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = issues.getSupportFragmentManager().findFragmentByTag("content");
        assertEquals("SelectedIssueFragment", detail.getClass().getSimpleName());
        View view = detail.getView();
        assertEquals("Summer Games", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Football, tennis and the summer cup.", ((TextView) view.findViewById(R.id.tv_description)).getText().toString());
        assertEquals("Summer Games", ((TextView) issues.findViewById(R.id.toolbar_title)).getText().toString());
        ImageView cover = (ImageView) view.findViewById(R.id.view_image);
        waitFor(() -> cover.getDrawable() != null);
        assertNotNull(cover.getDrawable());

        view.findViewById(R.id.btn_read).performClick();
        Intent read = shadowOf(issues).getNextStartedActivity();
        assertEquals(MagazineViewerActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1001", read.getStringExtra("MAGAZINE_ID"));
        view.findViewById(R.id.btn_subscribe).performClick();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(issues).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * [custom] The set's issues as the first screen, reached as the app reaches them when
     * custom_app is set (FragmentChangeActivity.switchContent, as NavigationMenuFragment does).
     */
    @Test
    public void b9CustomAppSetIssuesAsFirstScreenOnPhone() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) StartTest.launch();
        home.switchContent(IssuesFragment.newFragment(), R.id.content_frame, "content");
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.rv_issues);
        waitFor(() -> grid.getAdapter().getItemCount() >= 4);
        laidOut(grid);
        // Set Ten: the banner, the header issue and its two issues.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("Summer Games", ((TextView) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Mountain Trails", ((TextView) grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Set Ten", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /** [custom] The same on tablets: detail panel and strip, reached through switchContent. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void b9CustomAppSetIssuesAsFirstScreenOnTablet() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) StartTest.launch();
        home.switchContent(IssuesTabFragment.newFragment(), R.id.content_frame, "content");
        View panel = home.getSupportFragmentManager().findFragmentByTag("content").getView();
        RecyclerView strip = (RecyclerView) panel.findViewById(R.id.rv_featured);
        waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 2);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals("Summer Games", ((TextView) panel.findViewById(R.id.tv_title)).getText().toString());
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mountain Trails", ((TextView) panel.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Walking routes and travel notes for the summer.", ((TextView) panel.findViewById(R.id.tv_description)).getText().toString());
    }

    /** [custom] Magazine sets on phones: a page a set; a tapped set opens its issues. */
    @Test
    public void b10CustomAppSetsOpenTheirIssuesOnPhone() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) StartTest.launch();
        home.switchContent(MultiSetFragment.newFragment(), R.id.content_frame, "content");
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager_magazine_sets);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        for (Fragment f : home.getSupportFragmentManager().findFragmentByTag("content").getChildFragmentManager().getFragments()) {
            View v = f.getView();
            if (v != null && "Weekly Brief".contentEquals(((TextView) v.findViewById(R.id.tv_magazine_set_title)).getText())) {
                page = v;
            }
        }
        assertNotNull("no page for Weekly Brief", page);
        page.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IssuesFragment", home.getSupportFragmentManager().findFragmentByTag("content").getClass().getSimpleName());
        RecyclerView grid = (RecyclerView) home.getSupportFragmentManager().findFragmentByTag("content").getView().findViewById(R.id.rv_issues);
        waitFor(() -> grid.getAdapter().getItemCount() >= 22);
        laidOut(grid);
        assertEquals("Weekly Brief #1", ((TextView) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_title)).getText().toString());
    }

    /** [custom] Magazine sets on tablets: list and detail; the cover opens the set's issues. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void b10CustomAppSetsOpenTheirIssuesOnTablet() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) StartTest.launch();
        home.switchContent(MultiSetFragment.newFragment(), R.id.content_frame, "content");
        View sets = home.getSupportFragmentManager().findFragmentByTag("content").getView();
        RecyclerView list = (RecyclerView) sets.findViewById(R.id.rv_featured);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("Set Ten", ((TextView) sets.findViewById(R.id.tv_title)).getText().toString());
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_container_layout).performClick();
        assertEquals("Weekly Brief", ((TextView) sets.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("A short weekly digest of world and business news.", ((TextView) sets.findViewById(R.id.tv_description)).getText().toString());
        sets.findViewById(R.id.iv_cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment issues = home.getSupportFragmentManager().findFragmentByTag("content");
        assertEquals("IssuesTabFragment", issues.getClass().getSimpleName());
        waitFor(() -> "Weekly Brief #1".contentEquals(((TextView) issues.getView().findViewById(R.id.tv_title)).getText()));
        assertEquals("Weekly Brief #1", ((TextView) issues.getView().findViewById(R.id.tv_title)).getText().toString());
    }
}
