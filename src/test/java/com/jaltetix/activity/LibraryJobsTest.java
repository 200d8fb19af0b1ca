/*
 * Drives the library screen end to end under Robolectric, through the launched home activity, its
 * side menu and whatever fragment sits under the "content" tag. The helpers openLibrary, rows,
 * titles and row find the library fragment, the RecyclerView of one pager tab, and the titles or
 * single row shown there. They lay the list out first so that children exist. The tests log in and
 * subscribe, tap a row to start the download service and watch its progress broadcasts, delete a
 * stored issue by phone swipe or tablet long press, recreate the activity, point the app at an
 * erroring server, and bind adapters directly to check recycled rows. The server is restarted
 * before each test, and every stored issue is removed after each test.
 */
package com.jaltetix.activity;

import static com.jaltetix.activity.IssuesAndSearchJobsTest.laidOut;
import static com.jaltetix.activity.IssuesAndSearchJobsTest.shows;
import static com.jaltetix.activity.IssuesAndSearchJobsTest.tapMenu;
import static com.jaltetix.activity.IssuesAndSearchJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.sun.net.httpserver.HttpServer;
import com.jaltetix.PublisherTestBase;
import com.jaltetix.R;
import com.jaltetix.adapter.libraryadapter.MyLibraryPagerAdapter;
import com.jaltetix.adapter.libraryadapter.MyLibraryPhoneAdapter;
import com.jaltetix.adapter.libraryadapter.MyLibraryTabAdapter;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.fragment.mylibrary.MyLibraryFragment;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.service.MagazineResDownloadService;
import com.jaltetix.service.MagazineResDownloadServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

/** The library as a user runs it: tabs and login panel, background download, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class LibraryJobsTest extends PublisherTestBase {

    /** A new publisher stand-in each test: bob's subscription lasts one test. */
    @Before
    public void newPublisher() throws Exception {
        // Stopping comes first so that a server left by the previous test is replaced rather than
        // started a second time.
        stopServer();
        startServer();
    }

    @After
    public void forgetStoredIssues() {
        // Removes each id the manager reports as stored, so an issue stored by one test (1002 or
        // 1201) shows no row in the next test's device tab.
        for (String id : MagazineResourceManager.getInstance().getOnThisDeviceMagazineIds()) {
            MagazineResourceManager.getInstance().removeMagazine(id);
        }
        // The separate id set in MagazineResInfo is cleared too, because twoStoredIssues adds ids
        // there directly without storing any files.
        MagazineResInfo.getInstance().getOnThisDeviceIds().clear();
    }

    /** Launcher, side menu "Library". */
    private static MyLibraryFragment openLibrary(FragmentChangeActivity home) throws Exception {
        // Position 2 is the Library entry before anyone logs in; after login a header row shifts
        // it to 3.
        tapMenu(home, 2);
        // The condition never holds, so this only lets queued work run until the bound of 10 is
        // used up, giving the fragment switch time to finish.
        IssuesAndSearchJobsTest.waitFor(() -> false, 10);
        return (MyLibraryFragment) home.getSupportFragmentManager().findFragmentByTag("content");
    }

    /**
     * Returns null while the tab's page or its view is not created yet, so callers can poll with
     * waitFor until the page exists instead of failing.
     */
    private static RecyclerView rows(MyLibraryFragment library, int tab) {
        ViewPager pager = library.getView().findViewById(R.id.library_pager);
        Fragment page = ((MyLibraryPagerAdapter) pager.getAdapter()).getLibraryItem(tab);
        return page == null || page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.recycler_view);
    }

    /**
     * The list is empty when rows is null, so a contains check inside waitFor reads false rather
     * than throwing.
     */
    private static List<String> titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        if (rows == null) {
            return titles;
        }
        // A RecyclerView has no children until it is measured and laid out, and only laid-out
        // children are read, so titles off screen are not listed.
        laidOut(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The library's login panel: log in as bob, who owns nothing; he then subscribes to Set Ten on
     * the featured screen (the billing stand-in set to paid for it) and opens his library again.
     */
    private static MyLibraryFragment logInAsBob(FragmentChangeActivity home) throws Exception {
        // Before login the panel shows and the tabs are hidden; the final test asserts the
        // reverse.
        MyLibraryFragment library = openLibrary(home);
        assertEquals(View.VISIBLE, library.getView().findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, library.getView().findViewById(R.id.sliding_tabs).getVisibility());
        // The library's submit button opens the login dialog inside the "settings" fragment, and
        // idling the main looper commits that transaction before it is looked up.
        library.getView().findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment login = home.getSupportFragmentManager().findFragmentByTag("settings")
                .getChildFragmentManager().findFragmentByTag("dialog_content");
        ((EditText) login.getView().findViewById(R.id.et_account)).setText("bob@example.com");
        ((EditText) login.getView().findViewById(R.id.et_password)).setText("bob12345");
        login.getView().findViewById(R.id.btn_submit).performClick();
        // The login panel hiding is taken as the sign that login finished.
        waitFor(() -> library.getView().findViewById(R.id.layout_login).getVisibility() == View.GONE);
        tapMenu(home, 1); // Featured, after bob's header row
        // Waits until the featured pager has at least one cover before buying, so the purchase
        // runs against a loaded screen.
        waitFor(() -> {
            ViewPager covers = home.findViewById(R.id.explore_pager);
            return covers != null && covers.getAdapter() != null && covers.getAdapter().getCount() > 0;
        });
        SubscribeActivityTest.buyPaid(home, SubscribeActivityTest.YEAR);
        // 3 rather than the 2 used by openLibrary, because the logged-in header row now takes a
        // menu position.
        tapMenu(home, 3); // Library
        // Looked up again instead of reusing library, since the menu switch may put a different
        // fragment under the tag.
        MyLibraryFragment subscribed = (MyLibraryFragment) home.getSupportFragmentManager().findFragmentByTag("content");
        // The subscribed title appearing in tab 0 shows that the purchase reached the library
        // list.
        waitFor(() -> titles(rows(subscribed, 0)).contains("Mountain Trails"));
        return subscribed;
    }

    @Test
    public void libraryTabsAndLoginPanel() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) com.jaltetix.StartTest.launch();
        MyLibraryFragment library = logInAsBob(home);
        assertEquals(View.GONE, library.getView().findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.VISIBLE, library.getView().findViewById(R.id.sliding_tabs).getVisibility());
        // Tab 0 must list exactly these two titles, in this order, after the subscription.
        assertEquals("[Summer Games, Mountain Trails]", titles(rows(library, 0)).toString());

        // "On this device": nothing is stored yet.
        ((ViewPager) library.getView().findViewById(R.id.library_pager)).setCurrentItem(1);
        // Switching pages is not instant, so the test waits for the empty text before checking the
        // adapter.
        waitFor(() -> shows(library.getView(), library.getString(R.string.no_magazine)));
        assertEquals(0, rows(library, 1).getAdapter().getItemCount());
        assertTrue(shows(library.getView(), library.getString(R.string.no_magazine)));
    }

    /** The row showing a title, laid out as on screen; null when no row shows it. */
    private static View row(RecyclerView rows, String title) {
        if (rows == null) {
            return null;
        }
        laidOut(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // contentEquals compares the shown CharSequence directly, with no toString on the
            // TextView text.
            if (title.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_title)).getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void downloadInTheBackgroundShowsProgressInTheRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FragmentChangeActivity home = (FragmentChangeActivity) com.jaltetix.StartTest.launch();
        MyLibraryFragment library = logInAsBob(home);
        View trails = row(rows(library, 0), "Mountain Trails");
        // A visible cloud icon marks an issue that is not yet stored; the test checks that it is
        // gone once the download ends.
        assertEquals(View.VISIBLE, trails.findViewById(R.id.iv_cloud).getVisibility());

        // A tap opens the issue and keeps it on the device; the reader starts the download service.
        trails.findViewById(R.id.layout_front).performClick();
        // The shadow records the started activity instead of running it, so the intent's extras
        // can be checked.
        Intent read = shadowOf(home).getNextStartedActivity();
        assertEquals("1002", read.getStringExtra("MAGAZINE_ID"));
        assertTrue(read.getBooleanExtra("STORE_MAGAZINE_XML", false));
        // The reader is built by hand from the recorded intent, so that its own start of the
        // download service actually happens.
        Robolectric.buildActivity(MagazineViewerActivity.class, read).setup();
        Intent[] service = new Intent[1];
        // Polls started services and keeps only the download service's intent, skipping any
        // others; the one-cell array works around the lambda's effectively-final rule.
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(MagazineResDownloadService.class.getName())) {
                service[0] = started;
            }
            return service[0] != null;
        });
        assertNotNull("the download service was not started", service[0]);

        // What the Mountain Trails row shows as each progress broadcast arrives.
        List<String> seen = new CopyOnWriteArrayList<>();
        // Reads the row at the moment each broadcast arrives: 42.7 percent with the bar visible
        // records "42 bar", a hidden bar records "42", and a missing extra records -1.
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                View row = row(rows(library, 0), "Mountain Trails");
                boolean bar = row.findViewById(R.id.linear_progress).getVisibility() == View.VISIBLE;
                seen.add((int) intent.getFloatExtra("MAGAZINE_DOWNLOAD_PERCENT", -1) + (bar ? " bar" : ""));
            }
        };
        // The action is prefixed with the package name, so the filter must be built the same way
        // to match.
        app.registerReceiver(watcher, new IntentFilter(app.getPackageName() + ".UPDATE_MAGAZINE_STATE_ACTION"));
        // Created and started by hand because Robolectric only records started services; the
        // arguments are flags 0 and start id 1.
        Robolectric.buildService(MagazineResDownloadService.class, service[0]).create().startCommand(0, 1);
        // Plain "100" only matches when the bar is already hidden at completion, since a visible
        // bar would have recorded "100 bar".
        waitFor(() -> seen.contains("100"), 400);
        app.unregisterReceiver(watcher);
        assertTrue("progress reached 100 and the bar went: " + seen, seen.contains("100"));
        // Passes when at least one state had the bar shown under 99 percent: "37 bar" counts, but
        // "99 bar" and "37" do not.
        boolean barMidway = false;
        for (String state : seen) {
            barMidway |= state.endsWith(" bar") && Integer.parseInt(state.split(" ")[0]) < 99;
        }
        assertTrue("a progress bar in the row while downloading: " + seen, barMidway);
        View done = row(rows(library, 0), "Mountain Trails");
        assertEquals(View.GONE, done.findViewById(R.id.iv_cloud).getVisibility());
        // Id 1002 is the Mountain Trails issue that the tap opened.
        assertTrue(MagazineResourceManager.getInstance().getOnThisDeviceMagazineIds().contains("1002"));
    }

    /** Keeps Weekly Brief #1 (1201) on the device with its files, as the reader and the service do. */
    private static void storeWeeklyBrief() throws Exception {
        // Fetches issue 1201, stores it and runs its download through the service test's helpers,
        // so files exist before the library is opened.
        Application app = RuntimeEnvironment.getApplication();
        MagazineResDownloadServiceTest.download(app, MagazineResDownloadServiceTest.storeOnDevice(app,
                MagazineResDownloadServiceTest.fetchIssue("1201")));
        // The resource directory's existence is what assertWeeklyBriefRemoved later expects to be
        // gone.
        assertTrue(MagazineResourceManager.getInstance().getMagazineResDir("1201").exists());
    }

    /**
     * Deletion must clear all four places: the list rows, the manager's stored ids,
     * MagazineResInfo's id set and the files on disk.
     */
    private static void assertWeeklyBriefRemoved(MyLibraryFragment library) throws Exception {
        waitFor(() -> rows(library, 0).getAdapter().getItemCount() == 0);
        assertEquals(0, rows(library, 0).getAdapter().getItemCount());
        assertFalse(MagazineResourceManager.getInstance().getOnThisDeviceMagazineIds().contains("1201"));
        assertFalse(MagazineResInfo.getInstance().getOnThisDeviceIds().contains("1201"));
        assertFalse(MagazineResourceManager.getInstance().getMagazineResDir("1201").exists());
    }

    /**
     * Idles first so that the dialog shown by the delete click is attached before it is searched
     * for.
     */
    private static void confirm(FragmentChangeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        View yes = null;
        // Matches by simple class name. It takes the button from the fragment's view, or from its
        // Dialog when the fragment has no view; if several match, the last one wins.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals("MessageDialogFragment")) {
                yes = f.getView() != null ? f.getView().findViewById(R.id.button_second)
                        : ((android.support.v4.app.DialogFragment) f).getDialog().findViewById(R.id.button_second);
            }
        }
        assertNotNull("no confirmation", yes);
        // The second button must read "yes", so the click confirms rather than cancels.
        assertEquals(home.getString(R.string.yes), ((TextView) yes).getText().toString());
        yes.performClick();
    }

    @Test
    public void deleteByPhoneSwipeAndConfirm() throws Exception {
        // Stored before launch, so the library lists it in tab 0 without any login.
        storeWeeklyBrief();
        FragmentChangeActivity home = (FragmentChangeActivity) com.jaltetix.StartTest.launch();
        MyLibraryFragment library = openLibrary(home);
        waitFor(() -> row(rows(library, 0), "Weekly Brief #1") != null);
        SwipeLayout swipe = row(rows(library, 0), "Weekly Brief #1").findViewById(R.id.swipe);
        // Starts 10 px inside the right edge on the vertical middle. For a width of 300 the x
        // values are 290, 250 and 140, a leftward drag of half the width.
        float x = swipe.getWidth() - 10, y = swipe.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        float[] xs = {x, x - 40, x - swipe.getWidth() / 2f};
        // Every event shares the same downTime, so the layout treats them as a single gesture.
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, xs[2], y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, xs[2], y, 0));
        assertTrue("the row swiped open", swipe.isOpen());
        // The bottom wrapper revealed by the swipe is the delete control; clicking it asks for
        // confirmation.
        swipe.findViewById(R.id.bottom_wrapper).performClick();
        confirm(home);
        assertWeeklyBriefRemoved(library);
        // The emptied phone list says so.
        waitFor(() -> shows(library.getView(), library.getString(R.string.no_magazine)));
        assertTrue(shows(library.getView(), library.getString(R.string.no_magazine)));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void deleteByTabletLongPressSelectAndConfirm() throws Exception {
        storeWeeklyBrief();
        FragmentChangeActivity home = (FragmentChangeActivity) com.jaltetix.StartTest.launch();
        MyLibraryFragment library = openLibrary(home);
        // Exactly one cell must be present, the stored 1201, before the grid is touched.
        waitFor(() -> rows(library, 0) != null && rows(library, 0).getAdapter().getItemCount() == 1);
        RecyclerView grid = rows(library, 0);
        // Measured and laid out by hand at 1000 by 700, so the first cell has real bounds to aim
        // the touch at.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 700);
        View cell = grid.getChildAt(0);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for one second of looper time is longer than Android's default
        // long-press timeout, so selection mode starts before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The action mode counts the selection and offers delete.
        assertTrue(shows(home.getWindow().getDecorView(), home.getString(R.string.selected_count, 1)));
        View delete = home.getWindow().getDecorView().findViewById(R.id.item_delete);
        assertNotNull("no delete item in the action mode", delete);
        delete.performClick();
        confirm(home);
        assertWeeklyBriefRemoved(library);
    }

    /** Recreated (a rotation), the library still reaches the page of its tab that the pager restored. */
    @Test
    public void libraryReachesItsRestoredPageAfterRecreation() throws Exception {
        // Built with a launcher intent rather than StartTest.launch, so that the controller is
        // kept for recreate.
        ActivityController<FragmentChangeActivity> controller = Robolectric.buildActivity(FragmentChangeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        com.jaltetix.StartTest.settle();
        // The page must exist before recreation, so a null afterwards points to the recreation.
        assertNotNull(rows(openLibrary(controller.get()), 0));
        controller.recreate();
        com.jaltetix.StartTest.settle();
        // Recreation replaces the fragment, so it is looked up again under the same tag.
        MyLibraryFragment library = (MyLibraryFragment) controller.get().getSupportFragmentManager().findFragmentByTag("content");
        assertNotNull("no page for the shown tab", rows(library, 0));
    }

    /** The publisher answers the library list with an HTTP error: the device's list loads instead. */
    @Test
    public void libraryLoadsTheDeviceListWhenThePublisherAnswersAnError() throws Exception {
        FragmentChangeActivity home = (FragmentChangeActivity) com.jaltetix.StartTest.launch();
        SharedPreferenceUtils.putExistsGuestUser(true);
        // pointAtFailingServer redirects the server property, and the finally block puts it back.
        HttpServer failing = pointAtFailingServer();
        try {
            // Shown directly under the "content" tag rather than through the menu, after the
            // redirect, so the list request goes to the failing server.
            home.switchContent(MyLibraryFragment.newFragment(), R.id.content_frame, "content");
            shadowOf(Looper.getMainLooper()).idle();
            MyLibraryFragment library = (MyLibraryFragment) home.getSupportFragmentManager().findFragmentByTag("content");
            waitFor(() -> shows(library.getView(), library.getString(R.string.no_magazine)));
            assertTrue(shows(library.getView(), library.getString(R.string.no_magazine)));
        } finally {
            // Restored in finally so that later tests reach the normal server even when an
            // assertion here fails; stop(0) waits no time.
            System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
            failing.stop(0);
        }
    }

    /** Issues 1201 (downloading) and 1004, both on the device. */
    private static List<Magazine> twoStoredIssues() throws Exception {
        // Ids are added only to MagazineResInfo, with no files; 1201 becomes position 0 and 1004
        // position 1 in the returned list.
        MagazineResInfo.getInstance().getOnThisDeviceIds().addAll(Arrays.asList("1201", "1004"));
        return Arrays.asList(MagazineResDownloadServiceTest.fetchIssue("1201").getMagazine(),
                MagazineResDownloadServiceTest.fetchIssue("1004").getMagazine());
    }

    /** The row of the download, recycled for the other issue, then a progress update of the download. */
    private static void assertRecycledRowShowsNoProgress(RecyclerView.Adapter adapter, IntConsumer update) {
        // A FrameLayout serves as the parent needed for inflation, with view type 0.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Binds the downloading issue 1201, then rebinds the same holder to 1004, as recycling
        // does.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // A 50 percent update for 1201 must not show a bar on the holder that now shows 1004.
        update.accept(50);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.linear_progress).getVisibility());
    }

    @Test
    public void recycledPhoneRowShowsNoProgressOfTheDownload() throws Exception {
        MyLibraryPhoneAdapter phone = new MyLibraryPhoneAdapter(RuntimeEnvironment.getApplication(), twoStoredIssues());
        // Marks 1201 as the issue being downloaded, so progress updates target it.
        phone.setCurrentStoredMagazineId("1201");
        assertRecycledRowShowsNoProgress(phone, phone::updateCurrentItemProgress);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void recycledTabletCellShowsNoProgressOfTheDownload() throws Exception {
        MyLibraryTabAdapter tablet = new MyLibraryTabAdapter(RuntimeEnvironment.getApplication());
        // The item size is set before the magazines are given to the adapter.
        tablet.setItemDimen(300);
        tablet.setMagazines(twoStoredIssues(), 1);
        tablet.setCurrentStoredMagazineId("1201");
        assertRecycledRowShowsNoProgress(tablet, tablet::updateCurrentItemProgress);
    }
}
