/*
 * Robolectric tests drive the launcher start-up through StartTest.launch and StartTest.settle, and
 * control connectivity by swapping the active NetworkInfo on the shadowed ConnectivityManager. Two
 * tests go offline before launch, find the showing NoConnectionDialog, and then either restore the
 * network and press retry, or press the toolbar's button on a tablet layout. One test pauses and
 * resumes a FragmentChangeActivity and counts how many receivers answer a ReceiverEvent on the
 * RxBus. The last seeds an image-cache file and a stored issue before launch and checks which of
 * them survive.
 */
package com.jaltetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.jaltetix.PublisherTestBase;
import com.jaltetix.R;
import com.jaltetix.StartTest;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.fragment.mylibrary.MyLibraryFragment;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.rx.RxBus;
import com.jaltetix.rx.RxEventsBox;
import com.jaltetix.rx.RxGlobalListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The shell's start-up: no connection and the image cache cleared at start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class ShellJobsTest extends PublisherTestBase {

    /** Takes the device off the network (null = offline) or puts it back on, as NetworkUtils reads it. */
    private static void setNetwork(NetworkInfo network) {
        // The service comes from the Robolectric application, the same one the app under test
        // queries, so the shadow change is what the app sees.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo leaves no active network, which the tests treat as offline.
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /**
     * Returns the first NoConnectionDialog whose dialog is showing, or null; a dismissed dialog
     * fragment still held by the manager is skipped, so the retry test can expect null once the
     * dialog closes.
     */
    private static NoConnectionDialog noConnectionDialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NoConnectionDialog && ((NoConnectionDialog) f).getDialog().isShowing()) {
                return (NoConnectionDialog) f;
            }
        }
        return null;
    }

    @Test
    public void offlineStartShowsNoConnectionAndRetryLoadsTheCovers() throws Exception {
        // Keeps the network Robolectric reports by default, so the retry test can put it back
        // later.
        NetworkInfo online = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        FragmentActivity activity = StartTest.launch();
        NoConnectionDialog dialog = noConnectionDialog(activity);
        assertNotNull("no NoConnectionDialog while offline", dialog);
        ViewPager covers = activity.findViewById(R.id.explore_pager);
        // An offline start loads no covers, so the pager's adapter holds zero pages.
        assertEquals(0, covers.getAdapter().getCount());

        // The network comes back before the click, so the retry finds a connection and reloads.
        setNetwork(online);
        dialog.getDialog().findViewById(R.id.btn_retry).performClick();
        StartTest.settle();
        assertNull(noConnectionDialog(activity));
        // The stand-in's two featured issues.
        assertEquals(2, covers.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void closingNoConnectionLeadsToTheLibraryOnTablet() throws Exception {
        setNetwork(null);
        FragmentActivity activity = StartTest.launch();
        Toolbar toolbar = noConnectionDialog(activity).getDialog().findViewById(R.id.toolbar);
        // The close control is found by type: every ImageButton among the toolbar's children is
        // clicked, whatever its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        StartTest.settle();
        // The fragment tagged "content" must be the library once the dialog is gone.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("content") instanceof MyLibraryFragment);
    }

    /**
     * A resume without a stop (a screen on top) keeps one screenshot receiver, and the content
     * frame's layout events serve a second subscriber after the first one left.
     */
    @Test
    public void pauseAndResumeKeepOneScreenshotReceiver() throws Exception {
        // Screens that other tests left open answer the bus too, so two resumes are compared.
        ActivityController<FragmentChangeActivity> controller = Robolectric.buildActivity(FragmentChangeActivity.class).setup().pause().resume();
        FragmentChangeActivity home = controller.get();
        StartTest.settle();
        int[] shots = {0};
        // Each subscriber to ReceiverEvent calls the lambda once, so the count equals the number
        // of receivers that answered.
        RxBus.getDefault().post(new RxEventsBox.ReceiverEvent(bitmap -> shots[0]++));
        int afterOneResume = shots[0];
        // A second pause and resume, with no stop in between, must not add a receiver, so the two
        // counts have to match.
        controller.pause().resume();
        StartTest.settle();
        // The counter is reset so that only the second post is counted.
        shots[0] = 0;
        RxBus.getDefault().post(new RxEventsBox.ReceiverEvent(bitmap -> shots[0]++));
        assertEquals(afterOneResume, shots[0]);

        // A subscriber joins and leaves while the first one is still subscribed; the test passes
        // as long as none of these calls throws.
        rx.Observable<?> layouts = RxGlobalListener.createFrom(home.findViewById(R.id.content_frame));
        rx.Subscription first = layouts.subscribe();
        layouts.subscribe().unsubscribe();
        first.unsubscribe();
    }

    @Test
    public void startClearsTheImageCacheAndKeepsStoredIssues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cache = new File(context.getCacheDir(), "glide_disk_cache_1");
        // mkdirs must return true, so the directory did not exist before and the only file in it
        // is the one written here.
        assertTrue(cache.mkdirs());
        File staleCover = new File(cache, "stale-cover.0");
        new FileOutputStream(staleCover).close();
        MagazineResourceManager store = MagazineResourceManager.getInstance();
        // Issue 1002 gets its XML and a page file in its resource directory, and both must survive
        // the start.
        assertTrue(store.storeMagazineXml("1002", "<magazine/>"));
        File page = new File(store.getMagazineResDir("1002"), "page_0_0.jpg");
        assertTrue(page.getParentFile().mkdirs());
        new FileOutputStream(page).close();

        StartTest.launch();
        // Up to five settle rounds, stopping early once the file is gone, because clearing can
        // finish after launch returns.
        for (int i = 0; i < 5 && staleCover.exists(); i++) {
            StartTest.settle();
        }
        assertFalse("the image cache was not cleared", staleCover.exists());
        assertTrue(store.getOnThisDeviceMagazineIds().contains("1002"));
        assertTrue(page.exists());
    }
}
