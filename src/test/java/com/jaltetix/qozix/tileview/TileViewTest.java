package com.jaltetix.qozix.tileview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jaltetix.PublisherTestBase;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.interfaces.PageImageLoadListener;
import com.jaltetix.qozix.tileview.detail.DetailManager;
import com.jaltetix.qozix.tileview.tiles.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader's page view: which zoom tiles a viewport needs, their
 * URLs, taps in content coordinates, and the page image loads reported per page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h900dp-mdpi")
public class TileViewTest extends PublisherTestBase {

    private static final String TILES = "/pages/7/tile_3_%Y%_%X%.jpg?5";

    @Test
    public void zoomedPortraitPageLoadsTheTilesOfItsViewport() {
        JaltetixApplication.setPageOrientation(Configuration.ORIENTATION_PORTRAIT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TileView tileView = new TileView(activity, "double_spread", false);
        tileView.setSize(1000, 1400);
        tileView.setPageSize(1000, 1400);
        tileView.addDetailLevel(1, "double_spread", 3, 10, sServer.getBaseUrl() + TILES,
                sServer.getBaseUrl() + "/pages/7/page_3_0.jpg?5", "7", 512, 512, 5);
        double minimumScale = tileView.getMinimumScale();
        tileView.setScale(minimumScale);
        tileView.setScaleLimits(minimumScale, tileView.getMaximumScale());
        show(activity, tileView);
        ViewGroup tileLayer = (ViewGroup) tileView.getChildAt(1);
        // Fitted, the page image is enough.
        assertEquals(0, tileLayer.getChildCount());

        tileView.setScale(5);
        idle();
        assertEquals(1.0, tileView.getScale(), 0);
        assertEquals(urls("0_0", "0_1", "1_0", "1_1"), tileUrls(tileView.detailManager));
        assertEquals(4, tileLayer.getChildCount());

        // A drag up by 400 pixels shows the third tile row.
        drag(tileView, 300, 450, 300, 50);
        assertEquals(400, tileView.getScrollY());
        assertEquals(urls("0_0", "0_1", "1_0", "1_1", "2_0", "2_1"), tileUrls(tileView.detailManager));
        assertEquals(6, tileLayer.getChildCount());

        // A tap is reported in content coordinates: the touch plus the scroll.
        List<int[]> taps = new ArrayList<>();
        tileView.addTileViewEventListener(new TileView.SimpleTileViewEventListener() {
            @Override
            public void onTap(int x, int y) {
                taps.add(new int[]{x, y});
            }
        });
        long time = SystemClock.uptimeMillis();
        tileView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        tileView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, taps.size());
        assertEquals(100, taps.get(0)[0]);
        assertEquals(500, taps.get(0)[1]);
    }

    @Test
    public void landscapeSpreadPutsSecondPageTilesAfterTheFirstPageColumns() {
        JaltetixApplication.setPageOrientation(Configuration.ORIENTATION_LANDSCAPE);
        try {
            TileView tileView = new TileView(Robolectric.buildActivity(Activity.class).get(), "double_spread", false);
            tileView.setSize(2000, 1400);
            tileView.addDetailLevel(1, "double_spread", 3, 4, 10, "t3_%Y%_%X%", "t4_%Y%_%X%", "p3", "p4", "7", 512, 512, 5);
            DetailManager detailManager = tileView.detailManager;
            detailManager.updateViewport(900, 0, 1300, 400);

            List<Tile> tiles = detailManager.getCurrentDetailLevel().getIntersections();
            assertEquals(2, tiles.size());
            // The first page's last column is cut to what is left of its 1000 pixels.
            assertTile(tiles.get(0), "t3_0_1", 512, 0, 488, 512);
            // The second page starts at half the width with its own column 0.
            assertTile(tiles.get(1), "t4_0_0", 1000, 0, 512, 512);

            // Zoomed to twice the level with the viewport on the second page's first column only.
            detailManager.setScale(2);
            detailManager.updateViewport(2100, 0, 2500, 400);
            tiles = detailManager.getCurrentDetailLevel().getIntersections();
            assertEquals(1, tiles.size());
            assertTile(tiles.get(0), "t4_0_0", 1000, 0, 512, 512);
        } finally {
            JaltetixApplication.setPageOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Test
    public void singleSpreadPageHasOneBlockPerMagazinePageHeight() {
        // Magazine pages 1000 x 1400 page units, 800 x 1120 pixels at zoom level 1.
        assertEquals(1, singlePageBlocks(1400).size());
        assertEquals(2, singlePageBlocks(2100).size());
        assertEquals("b/2_1.jpg", singlePageBlocks(2100).get(1));
    }

    private static List<String> singlePageBlocks(int pageHeight) {
        TileView tileView = new TileView(Robolectric.buildActivity(Activity.class).get(), "single_spread", false);
        tileView.setPageWidth(1000);
        tileView.setPageSize(1000, pageHeight);
        tileView.setMagazineSize(800, 1120);
        tileView.addDetailLevel(1, "single_spread", 2, 3, "t", "b/2_%Y%.jpg", "b/2_%Y%.jpg", "7", "title", 512, 512, 5);
        return tileView.detailManager.getCurrentDetailLevel().getSinglePageURLs();
    }

    @Test
    public void spreadReportsTheLoadOfEachPageImage() throws Exception {
        JaltetixApplication.setPageOrientation(Configuration.ORIENTATION_LANDSCAPE);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            TileView tileView = new TileView(activity, "double_spread", false);
            tileView.setSize(1600, 1100);
            String base = sServer.getBaseUrl() + "/pages/1201/";
            tileView.addDetailLevel(1, "double_spread", 1, 2, 2, base + "tile_1_%Y%_%X%.jpg?4", base + "tile_2_%Y%_%X%.jpg?4",
                    base + "page_1_0.jpg?4", base + "page_2_0.jpg?4", "1201", 512, 512, 4);
            tileView.setScale(tileView.getMinimumScale());
            // Page 2 is past the two pages (0 and 1): only page 1 has an image.
            List<Integer> loaded = showAndLoad(activity, tileView);
            assertEquals(1, loaded.size());
            assertEquals(1, (int) loaded.get(0));
        } finally {
            JaltetixApplication.setPageOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Shows the page and waits for its page image loads; returns the pages reported loaded.
     */
    public static List<Integer> showAndLoad(Activity activity, TileView tileView) throws InterruptedException {
        List<Integer> loaded = new CopyOnWriteArrayList<>();
        tileView.addImageLoadListener(new PageImageLoadListener() {
            @Override
            public void onPageLoadCompleted(int pageIndex) {
                loaded.add(pageIndex);
            }

            @Override
            public void onSinglePageLoadCompleted(int pagePosition, int pageNumber) {
            }
        });
        show(activity, tileView);
        for (int i = 0; i < 100 && loaded.isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        return loaded;
    }

    private static void show(Activity activity, TileView tileView) {
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout, new ViewGroup.LayoutParams(600, 900));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(tileView, params);
        idle();
    }

    private static void drag(TileView tileView, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        tileView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            tileView.dispatchTouchEvent(MotionEvent.obtain(time, time + 500 + step * 100, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        }
        // Resting before lifting the finger: no fling.
        tileView.dispatchTouchEvent(MotionEvent.obtain(time, time + 1990, MotionEvent.ACTION_MOVE, toX, toY, 0));
        tileView.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    private static Set<String> urls(String... rowColumns) {
        Set<String> urls = new TreeSet<>();
        for (String rowColumn : rowColumns) {
            urls.add(sServer.getBaseUrl() + TILES.replace("%Y%_%X%", rowColumn));
        }
        return urls;
    }

    private static Set<String> tileUrls(DetailManager detailManager) {
        Set<String> urls = new TreeSet<>();
        for (Tile tile : detailManager.getCurrentDetailLevel().getIntersections()) {
            urls.add(tile.getUrl());
        }
        return urls;
    }

    private static void assertTile(Tile tile, String url, int left, int top, int width, int height) {
        assertEquals(url, tile.getUrl());
        assertTrue(tile.getLeft() == left && tile.getTop() == top && tile.getWidth() == width && tile.getHeight() == height);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
