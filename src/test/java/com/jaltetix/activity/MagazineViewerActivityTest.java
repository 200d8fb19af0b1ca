/*
 * Robolectric tests that open the reader and check which pages it shows. Each test points the app
 * at a freshly started publisher server through the system property named by
 * ServerConfig.PROPERTY. The first test opens a paid issue straight away. The second downloads an
 * issue to the device while the server runs, then stops the server and removes the network before
 * opening it. open() builds a plain launcher activity, runs the given launch call on it and
 * captures the intent it started. It then builds the reader from that intent and turns the main
 * looper until the pager has an adapter.
 */
package com.jaltetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.qozix.tileview.TileView;
import com.jaltetix.service.MagazineResDownloadServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.publisher.PublisherServer;

/**
 * The reader: a paid issue not bought opens on its preview pages only; an issue
 * kept on the device opens, pages shown, with no network and the publisher gone.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineViewerActivityTest {

    @Test
    public void paidIssueNotBoughtShowsOnlyItsPreviewPages() throws Exception {
        PublisherServer server = PublisherServer.start();
        // The property is set before the reader is built so that the issue request goes to this
        // server's base URL.
        System.setProperty(ServerConfig.PROPERTY, server.getBaseUrl());
        try {
            // Issue 1004: six pages, 4.49, preview pages 0 and 1.
            MagazineViewerActivity activity = open(launcher -> MagazineViewerActivity.launch(launcher, "1004", "double_spread",
                    4.49, "", 0, null, false));
            ViewPager pager = activity.findViewById(R.id.explore_pager);
            // The adapter holds one item per preview page, so 2 here rather than the issue's six
            // pages.
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals("Harbour Days", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        } finally {
            // Stopping the server and clearing the property in finally keeps a stale base URL from
            // reaching the next test, even when an assertion fails.
            server.stop();
            System.clearProperty(ServerConfig.PROPERTY);
        }
    }

    @Test
    public void storedIssueOpensWithoutNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PublisherServer server = PublisherServer.start();
        System.setProperty(ServerConfig.PROPERTY, server.getBaseUrl());
        MagazineMobileFull issue;
        try {
            // Both the issue data and its stored resources are fetched while the server still
            // runs; after the finally block only what was kept on the device is left.
            issue = MagazineResDownloadServiceTest.fetchIssue("1202");
            MagazineResDownloadServiceTest.download(app, MagazineResDownloadServiceTest.storeOnDevice(app, issue));
        } finally {
            server.stop();
            System.clearProperty(ServerConfig.PROPERTY);
        }
        // A null active network makes the device report no connection, so the reader has to open
        // from the issue's store.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // As from the library's "on this device" tab.
        MagazineViewerActivity activity = open(launcher -> MagazineViewerActivity.launch(launcher, "1202", "double_spread", true, false));
        ViewPager pager = activity.findViewById(R.id.explore_pager);
        assertNotNull(pager.getAdapter());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(issue.getMagazine().getTitle(), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        // The cover's page image comes from the issue's store.
        ImageView cover = null;
        // The image loads outside the main looper, so this polls at most 100 rounds of idle,
        // search and a 50 ms sleep, roughly five seconds.
        for (int i = 0; i < 100 && cover == null; i++) {
            idle();
            cover = findLoadedPageImage(activity.getWindow().getDecorView());
            Thread.sleep(50);
        }
        assertNotNull("a page image shown", cover);
    }

    /**
     * Lets each test pass its own launch call, with its own arguments, to open().
     */
    private interface Launch {
        void launch(Activity launcher);
    }

    /**
     * Launches the reader the way the app does and waits until its issue is set up.
     */
    private static MagazineViewerActivity open(Launch launch) throws Exception {
        // A bare Activity is enough as the launcher: its shadow records the intent that launch()
        // starts, which is read back below.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        launch.launch(launcher);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        MagazineViewerActivity activity = Robolectric.buildActivity(MagazineViewerActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.explore_pager);
        // Polls at most 200 times, idling and sleeping 25 ms, until the reader has set up its
        // pager adapter.
        for (int i = 0; i < 200 && pager.getAdapter() == null; i++) {
            idle();
            Thread.sleep(25);
        }
        // One more idle runs work posted while the adapter was being set, before the test reads
        // the pages.
        idle();
        return activity;
    }

    /**
     * Breadth-first search of the view tree for a page image that has a drawable; it returns null
     * when none is found.
     */
    private static ImageView findLoadedPageImage(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        while (!views.isEmpty()) {
            // Taking from the front keeps the list a FIFO queue, so shallower views are checked
            // first.
            View v = views.remove(0);
            if (v instanceof TileView) {
                // In a TileView only the first child is searched, as the page layer, and each of
                // its children is taken to be an ImageView; the TileView's other children are
                // never queued.
                ViewGroup pageLayer = (ViewGroup) ((TileView) v).getChildAt(0);
                for (int i = 0; i < pageLayer.getChildCount(); i++) {
                    ImageView image = (ImageView) pageLayer.getChildAt(i);
                    if (image.getDrawable() != null) {
                        return image;
                    }
                }
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every task already queued on the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
