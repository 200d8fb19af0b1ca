/*
 * Walks through search, a magazine's issues, the selected issue and the sets screens, and exports
 * helpers that other tests reuse, such as assertRowsFitColumn in FeaturedAndExploreJobsTest. Where
 * it can, a test reaches a screen as a user does: launch, side menu, taps. Each opened activity is
 * then built from the intent the tap recorded, through follow. Screens this build does not reach
 * from the launcher are shown with switchContent. Asynchronous loads are awaited by polling the
 * main looper with waitFor, and lists are laid out on a fixed 360 by 4000 area before their rows
 * are read. The class runs on the phone configuration unless a test overrides it.
 */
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

import com.jaltetix.PublisherTestBase;
import com.jaltetix.R;
import com.jaltetix.StartTest;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.fragment.IssuesFragment;
import com.jaltetix.fragment.IssuesTabFragment;
import com.jaltetix.fragment.MultiSetFragment;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Browsing: search, the issues of one magazine, the selected issue, and the custom-app screens
 * (the app's set and magazine sets), as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class IssuesAndSearchJobsTest extends PublisherTestBase {

    /** Idles the main looper until done (or about 5 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 100 rounds with a 50 ms sleep each come to about five seconds.
        waitFor(done, 100);
    }

    public static void waitFor(BooleanSupplier done, int rounds) throws InterruptedException {
        // done is checked before each round, so the loop ends as soon as it holds. If it never
        // holds the method simply returns, and the caller's assertion fails.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle runs whatever was posted during the last sleep; it runs even when done held
        // from the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static RecyclerView laidOut(RecyclerView list) {
        // Exact specs of 360 by 4000 px make the list tall enough to bind many rows; rows outside
        // that area stay without view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        return list;
    }

    /** A list laid out as a column down the screen, each of its rows within the column. */
    public static void assertRowsFitColumn(RecyclerView list) {
        // The list must already be laid out: a zero-size or empty list fails this first check.
        assertTrue(list.getWidth() + " x " + list.getHeight(), list.getHeight() > list.getWidth() && list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // When a row overflows, the message gives its index and size.
            assertTrue("row " + i + ": " + row.getWidth() + " x " + row.getHeight(),
                    row.getWidth() <= list.getWidth() && row.getHeight() <= list.getHeight());
        }
    }

    /** Starts the activity that the last tap opened, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Consumes the recorded intent, so each follow reads the next started activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Whether a visible view under view shows text. */
    public static boolean shows(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so the search stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares the characters alone, whatever CharSequence type the TextView
        // holds.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Searches depth first and returns at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the side menu and taps a row of its top list (logged out: Featured, Explore, Library). */
    public static void tapMenu(FragmentChangeActivity home, int row) {
        home.getSlidingMenu().showMenu();
        Fragment menu = home.getSupportFragmentManager().findFragmentByTag("navigation_menu");
        // The menu list is laid out first so its rows have holders. Only one idle follows, so
        // callers wait for the content themselves.
        laidOut(menu.getView().findViewById(R.id.rv_main)).findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows a fragment as the content, as NavigationMenuFragment does. */
    private static void switchTo(FragmentChangeActivity home, Fragment fragment) {
        // Uses the same tag, "content", that the tests look up afterwards.
        home.switchContent(fragment, R.id.content_frame, "content");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(RecyclerView list, int position) {
        // Throws NullPointerException when the position has no holder, that is, when the list was
        // not laid out over it.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Launcher, side menu Explore, the toolbar's search item: SearchActivity opens. */
    private static SearchActivity openSearch() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) StartTest.launch();
        tapMenu(home, 1);
        // Row 1 opens Explore, whose toolbar has the search item.
        assertEquals("ExploreFragment", home.getSupportFragmentManager().findFragmentByTag("content").getClass().getSimpleName());
        // clickMenuItem fires the options item as a tap would.
        shadowOf(home).clickMenuItem(R.id.menu_search);
        return follow(home, SearchActivity.class);
    }

    private static RecyclerView results(SearchActivity search) {
        return search.findViewById(R.id.rv_search_result);
    }

    /** Types a query and waits for the debounced search's answer. */
    private static RecyclerView type(SearchActivity search, String query) throws Exception {
        RecyclerView results = results(search);
        ((SearchView) search.findViewById(R.id.searchview)).setQuery(query, false);
        // The sleep lets the debounce window pass before polling starts; 1.1 s is expected to
        // exceed that window.
        Thread.sleep(1100);
        // Waits for at least one result; a query without results spends the full five seconds
        // here.
        waitFor(() -> results.getAdapter().getItemCount() > 0);
        return laidOut(results);
    }

    /** Searches, taps the first cover: the issues of its magazine open. */
    private static MagazineIssuesActivity openIssues(String query, int count) throws Exception {
        SearchActivity search = openSearch();
        // Taps the cover of the first result.
        type(search, query).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_cover).performClick();
        MagazineIssuesActivity issues = follow(search, MagazineIssuesActivity.class);
        RecyclerView grid = issues.findViewById(R.id.rv_issues);
        // Waits until the issues grid holds count items, for example 22 for a full first page plus
        // banner and header.
        waitFor(() -> grid.getAdapter().getItemCount() >= count);
        laidOut(grid);
        return issues;
    }

    /** A page of a set's issues that failed to load (the publisher out of reach) is asked for again on the next scroll. */
    @Test
    public void aFailedPageOfIssuesIsAskedForAgain() throws Exception {
        // Built without an intent; the test uses only loadMagazineIssues and onScrolled.
        MagazineIssuesActivity screen = Robolectric.buildActivity(MagazineIssuesActivity.class).setup().get();
        // Records each outcome in order: the body on a response, null on a failure.
        List<Full_MagazineList> pages = new ArrayList<>();
        Callback<Full_MagazineList> callback = new Callback<Full_MagazineList>() {
            @Override
            public void onResponse(Call<Full_MagazineList> call, Response<Full_MagazineList> response) {
                pages.add(response.body());
            }

            @Override
            public void onFailure(Call<Full_MagazineList> call, Throwable t) {
                pages.add(null);
            }
        };
        // Every request now fails, so the first page of set 12 fails.
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:1");
        try {
            screen.loadMagazineIssues("12", callback);
            waitFor(() -> pages.size() == 1);
        } finally {
            // Restored before the scroll, so the retry can succeed.
            System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
        }
        // The scroll asks again for the page that failed.
        screen.onScrolled();
        waitFor(() -> pages.size() == 2);
        // Fetches page 0 of set 12 synchronously with execute, to compare first ids.
        String first = new RemoteApiManager().getSingleMagazineIssueList("12", 0).execute().body()
                .getResponse().getMagazineList().get(0).getId();
        // The retried page begins with page 0's first issue, so the failed page was asked for
        // again rather than skipped.
        assertEquals(first, pages.get(1).getResponse().getMagazineList().get(0).getId());
    }

    @Test
    public void searchTypedOrKeyboardShowsResultsOrNoResult() throws Exception {
        SearchActivity search = openSearch();
        RecyclerView results = results(search);
        // The empty query the field starts with is not sent: had it been, the stand-in's "no
        // magazine" answer would have shown the "no result" view.
        Thread.sleep(1100);
        // Gives the starting empty query 20 rounds to inflate the no-result stub; it must stay a
        // ViewStub.
        waitFor(() -> !(search.findViewById(R.id.search_no_result) instanceof ViewStub), 20);
        assertTrue(search.findViewById(R.id.search_no_result) instanceof ViewStub);
        assertEquals(0, results.getAdapter().getItemCount());

        // Typed: Summer Games and Mountain Trails both speak of the summer.
        assertEquals(2, type(search, "summer").getAdapter().getItemCount());

        // Keyboard search for a word in no issue: the results go, "no result" shows.
        SearchView field = search.findViewById(R.id.searchview);
        // Sets the text without submitting, then sends the keyboard's search action to the field's
        // EditText, as the search key does.
        field.setQuery("zeppelin", false);
        ((EditText) field.findViewById(android.support.v7.appcompat.R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for the earlier results to leave the list.
        waitFor(() -> results.getAdapter().getItemCount() == 0);
        assertEquals(0, results.getAdapter().getItemCount());
        // shows looks for a visible TextView with the no-result string anywhere under the window.
        assertTrue(shows(search.getWindow().getDecorView(), search.getString(R.string.search_no_result)));
    }

    @Test
    public void issuesOfAMagazineHeaderGridPagingBanner() throws Exception {
        MagazineIssuesActivity issues = openIssues("weekly", 22);
        RecyclerView grid = issues.findViewById(R.id.rv_issues);
        assertEquals("Weekly Brief", ((TextView) issues.findViewById(R.id.toolbar_title)).getText().toString());
        // Banner, the tapped issue as header, then the first 20 of the set's 25 issues in 2 columns.
        assertEquals(22, grid.getAdapter().getItemCount());
        // Two columns; the SpanSizeLookup gives each position's width in columns.
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(2, layout.getSpanCount());
        // Position 1, the header, takes both columns; position 2, an issue, takes one.
        assertEquals(2, layout.getSpanSizeLookup().getSpanSize(1));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(2));
        // The positions run 0 banner, 1 header with #1, 2 issue #1, 3 issue #2.
        assertEquals("Weekly Brief #1", title(grid, 1));
        assertEquals("Weekly Brief #2", title(grid, 3));
        ImageView banner = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_banner);
        // The banner image loads asynchronously.
        waitFor(() -> banner.getDrawable() != null);
        assertNotNull(banner.getDrawable());

        // Scrolling to the end loads the last 5.
        for (int i = 0; i < 5 && grid.getAdapter().getItemCount() == 22; i++) {
            grid.scrollBy(0, 100000);
            waitFor(() -> grid.getAdapter().getItemCount() > 22);
        }
        assertEquals(27, grid.getAdapter().getItemCount());
    }

    @Test
    public void selectedIssueShowsCoverTitleDescriptionReadSubscribe() throws Exception {
        // Set Ten: banner, header, Summer Games (paid), Mountain Trails.
        MagazineIssuesActivity issues = openIssues("summer", 4);
        ((RecyclerView) issues.findViewById(R.id.rv_issues)).findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping an issue puts the selected issue's detail in the content fragment's place.
        Fragment detail = issues.getSupportFragmentManager().findFragmentByTag("content");
        assertEquals("SelectedIssueFragment", detail.getClass().getSimpleName());
        View view = detail.getView();
        assertEquals("Summer Games", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Football, tennis and the summer cup.", ((TextView) view.findViewById(R.id.tv_description)).getText().toString());
        // The toolbar takes the issue's title.
        assertEquals("Summer Games", ((TextView) issues.findViewById(R.id.toolbar_title)).getText().toString());
        ImageView cover = view.findViewById(R.id.view_image);
        waitFor(() -> cover.getDrawable() != null);
        assertNotNull(cover.getDrawable());

        view.findViewById(R.id.btn_read).performClick();
        // Read passes issue 1001's id to the reader.
        Intent read = shadowOf(issues).getNextStartedActivity();
        assertEquals(MagazineViewerActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1001", read.getStringExtra("MAGAZINE_ID"));
        view.findViewById(R.id.btn_subscribe).performClick();
        assertEquals(SubscribeActivity.class.getName(), shadowOf(issues).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With custom_app true the launcher's first screen is the app's set (R.string.app_set_id):
     * reached here with switchContent, as NavigationMenuFragment does (this build's custom_app is false).
     */
    @Test
    public void customAppSetIssuesAsFirstScreenOnPhone() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) StartTest.launch();
        // Switches in, directly, the fragment a custom app would show first.
        switchTo(home, IssuesFragment.newFragment());
        RecyclerView grid = home.findViewById(R.id.rv_issues);
        // Waits for the four rows before laying them out.
        waitFor(() -> grid.getAdapter().getItemCount() >= 4);
        laidOut(grid);
        // Banner, header, Summer Games, Mountain Trails.
        assertEquals(4, grid.getAdapter().getItemCount());
        // Position 1 is the header with the first issue; position 3 is the second issue, Mountain
        // Trails.
        assertEquals("Summer Games", title(grid, 1));
        assertEquals("Mountain Trails", title(grid, 3));
        assertEquals("Set Ten", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void customAppSetIssuesAsFirstScreenOnTablet() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) StartTest.launch();
        // The tablet counterpart: a panel with a strip of the set's covers.
        switchTo(home, IssuesTabFragment.newFragment());
        View panel = home.getSupportFragmentManager().findFragmentByTag("content").getView();
        RecyclerView strip = panel.findViewById(R.id.rv_featured);
        // The adapter may still be null while the set loads.
        waitFor(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 2);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals("Summer Games", ((TextView) panel.findViewById(R.id.tv_title)).getText().toString());
        // Tapping the second cover updates the panel within one idle.
        laidOut(strip).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mountain Trails", ((TextView) panel.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Walking routes and travel notes for the summer.", ((TextView) panel.findViewById(R.id.tv_description)).getText().toString());
    }

    /** With custom_app and is_multiset true the first screen is the sets; reached with switchContent. */
    @Test
    public void customAppSetsOpenTheirIssuesOnPhone() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) StartTest.launch();
        // Switches in the sets screen directly.
        switchTo(home, MultiSetFragment.newFragment());
        ViewPager pager = home.findViewById(R.id.pager_magazine_sets);
        // One pager page per set, three sets in all.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertEquals(3, pager.getAdapter().getCount());
        // false skips the smooth scroll, so the third page is current at once.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = null;
        // Pages are child fragments of the content fragment; the loop picks the page whose view
        // shows Weekly Brief, and a later match replaces an earlier one.
        for (Fragment f : home.getSupportFragmentManager().findFragmentByTag("content").getChildFragmentManager().getFragments()) {
            if (f.getView() != null && shows(f.getView(), "Weekly Brief")) {
                page = f.getView();
            }
        }
        assertNotNull("no page for Weekly Brief", page);
        // Tapping the page opens that set's issues in place of the sets.
        page.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment issues = home.getSupportFragmentManager().findFragmentByTag("content");
        assertEquals("IssuesFragment", issues.getClass().getSimpleName());
        RecyclerView grid = issues.getView().findViewById(R.id.rv_issues);
        waitFor(() -> grid.getAdapter().getItemCount() >= 22);
        // The header, at position 1, is the set's first issue.
        assertEquals("Weekly Brief #1", title(laidOut(grid), 1));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void customAppSetsOpenTheirIssuesOnTablet() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) StartTest.launch();
        switchTo(home, MultiSetFragment.newFragment());
        View sets = home.getSupportFragmentManager().findFragmentByTag("content").getView();
        // On the tablet the sets form a list beside a panel.
        RecyclerView list = sets.findViewById(R.id.rv_featured);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Before any tap the panel shows the first set.
        assertEquals("Set Ten", ((TextView) sets.findViewById(R.id.tv_title)).getText().toString());
        assertRowsFitColumn(list);
        // Clicking row 2's container updates the panel without idling the looper.
        laidOut(list).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_container_layout).performClick();
        assertEquals("Weekly Brief", ((TextView) sets.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("A short weekly digest of world and business news.", ((TextView) sets.findViewById(R.id.tv_description)).getText().toString());
        // Tapping the panel's cover opens the set's issues in IssuesTabFragment.
        sets.findViewById(R.id.iv_cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment issues = home.getSupportFragmentManager().findFragmentByTag("content");
        assertEquals("IssuesTabFragment", issues.getClass().getSimpleName());
        TextView title = issues.getView().findViewById(R.id.tv_title);
        // The title changes once the issues have loaded.
        waitFor(() -> "Weekly Brief #1".contentEquals(title.getText()));
        assertEquals("Weekly Brief #1", title.getText().toString());
    }
}
