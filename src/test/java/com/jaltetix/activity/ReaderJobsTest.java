/*
 * Robolectric tests that use the reader as a user does: they start the home screen and tap Read on
 * a featured cover, then tap pages, the circular menu and hotspots, and check the views, intents,
 * fragments and players that result. Most tests run at the default phone size. Native graphics
 * mode is on, so bitmaps and draw calls produce real pixels. The helpers turn page coordinates
 * into touch events through the page's scale and scroll, walk the view tree with collect(), and
 * replay animations to their end values. Some state lives in singletons that stay alive from one
 * call to the next: MagazineResourceManager, MagazineResInfo, MediaPlayerManager and the inherited
 * sServer. The save test puts these back afterwards.
 */
package com.jaltetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsService;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.jaltetix.PublisherTestBase;
import com.jaltetix.R;
import com.jaltetix.StartTest;
import com.jaltetix.adapter.ImagePagerAdapter;
import com.jaltetix.data.magazinedata.activedata.SoundData;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.designElements.PopupImageImpl;
import com.jaltetix.designElements.PopupVideoImpl;
import com.jaltetix.designElements.hotspots.*;
import com.jaltetix.designElements.media.Gallery;
import com.jaltetix.designElements.media.InlineVideo;
import com.jaltetix.designElements.media.InlineVimeo;
import com.jaltetix.designElements.media.InlineYoutube;
import com.jaltetix.designElements.plugins.FacebookSharePlugin;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.fragment.dialog.MessageDialogFragment;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.qozix.layouts.ScalingLayout;
import com.jaltetix.qozix.tileview.TileView;
import com.jaltetix.qozix.tileview.active.active2.ActiveLayer2;
import com.jaltetix.qozix.tileview.active.active2.MediaPlayerManager;
import com.jaltetix.qozix.tileview.active.active2.SoundManager;
import com.jaltetix.qozix.tileview.active.active2.SoundPlayer;
import com.jaltetix.utils.ActiveDataActionUtils;
import com.jaltetix.customview.circular_menu.CircularMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.simpleframework.xml.core.Persister;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.publisher.PublisherServer;

/**
 * The reader, each use started as a user starts it: Read on the featured screen, then
 * taps on the pages, the circular menu and the hotspots; checks what shows and the intents sent.
 * Issue 1001 (paid, preview pages 0-2) holds the sample hotspots and media; the media tests buy it
 * first, as SubscribeActivityTest.buyPaid does. 1002 is free.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port")
public class ReaderJobsTest extends PublisherTestBase {

    @Test
    public void readShowsOnePageAtATimeOnPhone() throws Exception {
        FragmentActivity home = StartTest.launch();
        // Position 1 on the featured pager is the free issue 1002; the share test's link names it.
        MagazineViewerActivity reader = readFeatured(home, 1);
        assertEquals("Mountain Trails", ((TextView) reader.findViewById(R.id.tv_title)).getText().toString());
        // On the phone each of the three pages is its own pager item.
        assertEquals(3, pager(reader).getAdapter().getCount());
        // Only the current page's image layer is counted, so 1 means its single page image has
        // been drawn.
        assertEquals(1, loadedPageImages(pageView(reader)));
        StartTest.screenshot(reader, "reader-phone");
        reader.finish();
        // Opened again, the page stays drawn once the download service the reader starts runs.
        reader = readFeatured(home, 1);
        // The reopened reader starts the download service; the next started service intent is run
        // here before the page is checked.
        runDownloadService();
        assertEquals(1, loadedPageImages(pageView(reader)));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void readShowsSpreadsOnTabletInLandscape() throws Exception {
        // On the tablet layout openFeatured finds no cover pager, so the position passed is not
        // used and the first issue, 1001, opens.
        MagazineViewerActivity reader = readFeatured(StartTest.launch(), 0);
        // Preview pages 0-2: the cover alone, then pages 1 and 2 side by side.
        assertEquals(2, pager(reader).getAdapter().getCount());
        assertEquals(1, loadedPageImages(pageView(reader)));
        // Passing false for smooth scroll switches items at once, with no scroll animation to wait
        // for.
        pager(reader).setCurrentItem(1, false);
        StartTest.settle();
        // Item 1 is a spread, so two page images are loaded side by side.
        assertEquals(2, loadedPageImages(pageView(reader)));
        StartTest.screenshot(reader, "reader-tablet");
    }

    @Test
    public void zoomLoadsTheTilesOfTheViewport() throws Exception {
        TileView page = pageView(readFeatured(StartTest.launch(), 1));
        double fitted = page.getScale();
        // The second child of the TileView holds the detail tiles; at the fitted scale it has
        // none.
        ViewGroup tiles = (ViewGroup) page.getChildAt(1);
        assertEquals(0, tiles.getChildCount());
        long time = SystemClock.uptimeMillis();
        // Two down/up pairs at the same point, 100 ms apart, form a double tap, which should
        // double the scale.
        for (int i = 0; i < 2; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, MotionEvent.ACTION_DOWN, 180, 200, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100 + 50, MotionEvent.ACTION_UP, 180, 200, 0));
        }
        StartTest.settle();
        assertEquals(2 * fitted, page.getScale(), 0.001);
        assertTrue(tiles.getChildCount() > 0);
        // The tiles shown stay drawn once the download service the reader started runs.
        runDownloadService();
        // After the service has run, every tile added for the zoomed viewport must hold a
        // drawable.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            assertNotNull("tile " + i + " loaded", ((ImageView) tiles.getChildAt(i)).getDrawable());
        }
    }

    @Test
    public void tapOnPageTogglesToolbarAndMenu() throws Exception {
        MagazineViewerActivity reader = readFeatured(StartTest.launch(), 1);
        View toolbar = reader.findViewById(R.id.toolbar_wrapper);
        // The tap at detail point (180, 40) hides the toolbar; the animation's end state moves it
        // up by its own height, within 1 px.
        tapAt(pageView(reader), 180, 40);
        assertEquals(-toolbar.getHeight(), endTranslationY(toolbar), 1);
        // The menu's button (2/3 of the radius wide, the padding above the bottom) slides out of sight.
        int button = reader.getResources().getDimensionPixelSize(R.dimen.menu_radius) * 2 / 3
                + reader.getResources().getDimensionPixelSize(R.dimen.menu_padding);
        assertTrue(endTranslationY(reader.findViewById(R.id.radial_menu)) >= button);
        // A second tap undoes the first, and the toolbar animates back to offset 0.
        tapAt(pageView(reader), 180, 40);
        assertEquals(0, endTranslationY(toolbar), 1);
    }

    @Test
    public void thumbnailGridJumpsToTheTappedPage() throws Exception {
        MagazineViewerActivity reader = readFeatured(StartTest.launch(), 1);
        menu(reader, 0);
        Fragment grid = reader.getSupportFragmentManager().findFragmentByTag("thumbnail");
        assertNotNull(grid);
        // The whole window is drawn once before the grid's items are searched, as it would be on
        // screen.
        draw(reader);
        // The tag is compared with equals, so the boxed Integer 1 finds the item whose tag is 1:
        // the second thumbnail.
        View second = findTagged(grid.getView(), R.id.layout_item, 1);
        second.performClick();
        StartTest.settle();
        assertEquals(1, pager(reader).getCurrentItem());
        // The jump closes the grid, and the title goes back to the issue's name.
        assertEquals(null, reader.getSupportFragmentManager().findFragmentByTag("thumbnail"));
        assertEquals("Mountain Trails", ((TextView) reader.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void shareScreenSendsThePageLink() throws Exception {
        MagazineViewerActivity reader = readFeatured(StartTest.launch(), 1);
        menu(reader, 1);
        Fragment share = reader.getSupportFragmentManager().findFragmentByTag("share");
        assertNotNull(share);
        assertEquals(reader.getString(R.string.title_share), ((TextView) reader.findViewById(R.id.tv_title)).getText().toString());
        // Tapping the left page's share button opens a popup whose list offers the ways to share.
        share.getView().findViewById(R.id.page_left).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        // List position 1 leads to a chooser; the plain send intent is wrapped inside it as
        // EXTRA_INTENT.
        items.performItemClick(null, 1, 1);
        idle();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a space, then the server's base URL and the issue path
        // with the page index as its query.
        assertEquals("Mountain Trails " + sServer.getBaseUrl() + "/m/1002?page=1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savedIssueShowsProgressAndReadsOffline() throws Exception {
        FragmentActivity home = StartTest.launch();
        MagazineViewerActivity reader = readFeatured(home, 1);
        List<String> percents = new ArrayList<>();
        ((TextView) reader.findViewById(R.id.tv_percent)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                percents.add(s.toString());
            }
        });
        menu(reader, 2);
        assertEquals(reader.getString(R.string.message_saved_to_library), ShadowToast.getTextOfLatestToast());
        StartTest.settle();
        // Saving registers 1002 with both the resource manager and the resource info; each is
        // checked on its own.
        assertTrue(MagazineResourceManager.getInstance().getOnThisDeviceMagazineIds().contains("1002"));
        assertTrue(MagazineResInfo.getInstance().getOnThisDeviceIds().contains("1002"));
        runDownloadService();
        // Waits, for at most 200 settle rounds, until the percent label has been set to the empty
        // string.
        for (int i = 0; i < 200 && !percents.contains(""); i++) {
            StartTest.settle();
        }
        // The first value is digits, a dot or comma, one digit and a percent sign, such as "12.5%"
        // or "12,5%", to allow either decimal separator.
        assertTrue(percents.toString(), percents.get(0).matches("\\d+[.,]\\d%"));
        assertEquals(1, loadedPageImages(pageView(reader)));
        assertTrue(MagazineResourceManager.getInstance().getMagazineDownloadedResCount("1002") > 0);
        reader.finish();

        // With no network and the server stopped, the reopened reader can only use what was
        // downloaded.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        sServer.stop();
        try {
            MagazineViewerActivity offline = readFeatured(home, 1);
            assertEquals(3, pager(offline).getAdapter().getCount());
            assertEquals(1, loadedPageImages(pageView(offline)));
        } finally {
            // sServer is shared through the base class, so a new server and a matching property
            // are put back for later tests. 1002 is also removed from both registries so it no
            // longer counts as stored.
            sServer = PublisherServer.start();
            System.setProperty(ServerConfig.PROPERTY, sServer.getBaseUrl());
            MagazineResourceManager.getInstance().removeMagazine("1002");
            MagazineResInfo.getInstance().getOnThisDeviceIds().remove("1002");
        }
    }

    @Test
    public void previewEndsWithTheSubscribeScreen() throws Exception {
        MagazineViewerActivity reader = readFeatured(StartTest.launch(), 0);
        ViewPager pager = pager(reader);
        // Issue 1001 on the phone has three preview pages, one per item.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        StartTest.settle();
        long time = SystemClock.uptimeMillis();
        // A drag from x 300 to 100 on the last preview page. Each move is timed 400 - x after the
        // down, so the times rise as x falls: 120 ms at x 280, up to 300 ms at x 100. The up comes
        // at 400 ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 300, 0));
        for (int x = 280; x >= 100; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 400 - x, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, 100, 300, 0));
        idle();
        // The pager cannot go past the last preview page; the swipe starts SubscribeActivity
        // instead.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(SubscribeActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNetworkWithNothingStoredShowsNoConnectionDialog() throws Exception {
        FragmentActivity home = StartTest.launch();
        // The network is removed before Read is tapped, and nothing is stored, so the reader shows
        // the dialog and never sets an adapter.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MagazineViewerActivity reader = readFeatured(home, 0);
        assertNotNull(reader.getSupportFragmentManager().findFragmentByTag(NoConnectionDialog.TAG));
        assertEquals(null, pager(reader).getAdapter());
    }

    @Test
    public void hotspotsOpenTheirTargets() throws Exception {
        // No browser with custom tabs on this device: the tab opens through the plain view intent.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        MagazineViewerActivity reader = readFeatured(StartTest.launch(), 0);
        TileView page = pageView(reader);
        assertEquals("https://www.example.com/summer", tap(reader, page, HotspotWeb.class, WebViewActivity.class).getStringExtra("content"));
        // Mail and call hotspots both send a chooser; the real intent is inside it, and the mail
        // address is the mailto URI's scheme-specific part.
        Intent mail = tap(reader, page, HotspotMailTo.class, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("editor@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Intent dial = tap(reader, page, HotspotCall.class, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        tap(reader, page, HotspotSubscription.class, SubscribeActivity.class);
        // This hotspot shows a dialog fragment rather than starting an activity, so tap() returns
        // null, and the dialog is looked up among the fragments.
        tap(reader, page, HotspotMoveToPage.class, MessageDialogFragment.class);
        Dialog jump = ((MessageDialogFragment) findDialog(reader, MessageDialogFragment.class)).getDialog();
        assertTrue(((TextView) jump.findViewById(R.id.tv_description)).getText().toString().endsWith(" #3 ?"));
        // The message asks about page #3; confirming moves the pager to index 2.
        jump.findViewById(R.id.button_first).performClick();
        StartTest.settle();
        assertEquals(2, pager(reader).getCurrentItem());

        pager(reader).setCurrentItem(1, false);
        StartTest.settle();
        page = pageView(reader);
        // Page 1 holds two HTML popups: the first shows its text in a dialog, the second opens a
        // link in the web view activity.
        List<MediaElement> popups = elements(page, HotspotPopupHtml.class);
        tapElement(page, popups.get(0));
        Dialog html = ShadowDialog.getLatestDialog();
        assertEquals("Summer Games\nTickets on sale now.", ((TextView) html.findViewById(R.id.tv_html)).getText().toString());
        html.dismiss();
        tapElement(page, popups.get(1));
        assertEquals("https://www.example.com/tickets", next(reader, WebViewActivity.class).getStringExtra("content"));
        // A null target skips the class check, since these intents are checked by their data URI
        // alone.
        assertEquals("https://www.youtube.com/watch?v=yt1001demo1", tap(reader, page, HotspotPopupYouTube.class, null).getDataString());
        assertEquals("http://player.vimeo.com/video/76979871?rel=0", tap(reader, page, HotspotPopupVimeo.class, null).getDataString());
        Intent image = tap(reader, page, HotspotPopupImage.class, PopupImageImpl.class);
        assertTrue(image.getStringExtra("imageUrl").endsWith("1001img01.JPG"));
        // The intent sent by the image hotspot is used to build the popup activity, and the test
        // checks that it loads exactly one image.
        PopupImageImpl popup = Robolectric.buildActivity(PopupImageImpl.class, image).setup().get();
        StartTest.settle();
        assertEquals(1, loadedImages(popup.findViewById(R.id.popup_content)));
        assertTrue(tap(reader, page, HotspotPopupVideo.class, PopupVideoImpl.class).getStringExtra("imageUrl").endsWith("1001vid02.MP4"));
    }

    @Test
    public void inlineMediaShowThumbnailsAndOpen() throws Exception {
        FragmentActivity home = StartTest.launch();
        // After the purchase, issue 1001 shows all four pages instead of the three preview pages.
        SubscribeActivityTest.buyPaid(home, SubscribeActivityTest.SINGLE);
        MagazineViewerActivity reader = readFeatured(home, 0);
        assertEquals(4, pager(reader).getAdapter().getCount());
        pager(reader).setCurrentItem(2, false);
        StartTest.settle();
        TileView page = pageView(reader);
        assertTrue(tap(reader, page, InlineVideo.class, PopupVideoImpl.class).getStringExtra("imageUrl").endsWith("1001vid01.MP4"));
        // With the YouTube app on the device the video opens there.
        installApp(reader, "com.google.android.youtube");
        Intent video = tap(reader, page, InlineYoutube.class, null);
        assertEquals("com.google.android.youtube", video.getPackage());
        assertEquals("https://www.youtube.com/watch?v=yt1001demo1", video.getDataString());
        for (MediaElement element : elements(page, MediaElement.class)) {
            assertThumbnailWithPlayIcon(element);
        }

        pager(reader).setCurrentItem(3, false);
        StartTest.settle();
        page = pageView(reader);
        assertThumbnailWithPlayIcon(elements(page, InlineVimeo.class).get(0));
        // With neither the Vimeo app nor Chrome, the player page opens in the app's web view.
        assertEquals("http://player.vimeo.com/video/76979871?rel=0",
                tap(reader, page, InlineVimeo.class, WebViewActivity.class).getStringExtra("content"));
        // The gallery's drawables are fingerprinted, then about 5 s of looper time (10 × 500 ms)
        // run, with real sleeps for background loading. A changed fingerprint shows the slideshow
        // has moved on.
        MediaElement gallery = elements(page, Gallery.class).get(0);
        String first = pictures(gallery);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertTrue(!first.equals(pictures(gallery)));
        // The share count is read before the tap, so only the one share this tap adds is checked,
        // whatever earlier tests shared.
        int shared = ShareDialog.getSharedContents().size();
        tapElement(page, elements(page, FacebookSharePlugin.class).get(0));
        assertEquals(shared + 1, ShareDialog.getSharedContents().size());
    }

    @Test
    public void soundsPlayAndPauseOneAtATime() throws Exception {
        FragmentActivity home = StartTest.launch();
        SubscribeActivityTest.buyPaid(home, SubscribeActivityTest.SINGLE);
        MagazineViewerActivity reader = readFeatured(home, 0);
        pager(reader).setCurrentItem(3, false);
        StartTest.settle();
        TileView page = pageView(reader);
        draw(reader);
        List<SoundPlayer> players = new ArrayList<>();
        // Page index 3 holds exactly two sound players.
        collect(page, SoundPlayer.class, players);
        assertEquals(2, players.size());
        // The players are drawn at the page's fitted zoom.
        assertEquals(page.getScale(), ((ScalingLayout) players.get(0).getParent()).getScale(), 0.001);
        for (SoundPlayer player : players) {
            // Each stream is registered as a 60 000 ms track with a preparation delay of 0, so
            // preparing it succeeds at once under Robolectric.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.getStreamUrlIfItExists()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The play buttons sit at the right end of each player (page units 100/520, 1150, 380 x 120).
        tapAt(page, 2 * (100 + 320), 2 * (1150 + 60));
        assertTrue(MediaPlayerManager.getInstance().isMediaPlaying());
        // Playing the second player leaves media playing, now the second stream, as the manager's
        // check of its URL shows.
        tapAt(page, 2 * (520 + 320), 2 * (1150 + 60));
        assertTrue(MediaPlayerManager.getInstance().isMediaPlaying());
        assertTrue(MediaPlayerManager.getInstance().checkElementEqualsIfSoundPlaying(players.get(1).getStreamUrlIfItExists()));
        // Tapping the same button again pauses it, and nothing plays.
        tapAt(page, 2 * (520 + 320), 2 * (1150 + 60));
        assertTrue(!MediaPlayerManager.getInstance().isMediaPlaying());
    }

    @Test
    public void rotationDuringTheMenuRevealKeepsTheMenuAndReleasesTheOldPage() throws Exception {
        ActivityController<MagazineViewerActivity> reader = openFeatured(StartTest.launch(), 1);
        TileView before = pageView(reader.get());
        // The reveal has only just started when recreate() runs, so the activity is rebuilt in the
        // middle of the animation.
        toggleMenu(reader.get());
        reader.recreate();
        StartTest.settle();
        // The page from before the rebuild must have emptied its page layer, so its images are let
        // go.
        assertEquals(0, ((ViewGroup) before.getChildAt(0)).getChildCount());
        // The menu comes back open, as the reveal was to leave it; a tap closes it, the next opens it.
        toggleMenu(reader.get());
        // 500 ms of looper time lets the reopening reveal finish before menu() taps the button and
        // the grid item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        menu(reader.get(), 0);
        assertNotNull(reader.get().getSupportFragmentManager().findFragmentByTag("thumbnail"));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void purchaseInTheReaderShowsTheWholeIssueAsSpreads() throws Exception {
        FragmentActivity home = StartTest.launch();
        MagazineViewerActivity reader = readFeatured(home, 0);
        assertEquals(2, pager(reader).getAdapter().getCount());
        SubscribeActivityTest.buyPaid(home, SubscribeActivityTest.SINGLE);
        // The viewer fragment is given the purchase result with request code 1414 and RESULT_OK,
        // as it would be on returning from the purchase screen.
        reader.getSupportFragmentManager().findFragmentByTag("magazineviewer").onActivityResult(1414, Activity.RESULT_OK, null);
        StartTest.settle();
        // Four pages: the cover alone, then two spreads.
        assertEquals(3, pager(reader).getAdapter().getCount());
    }

    @Test
    public void purchaseResultForAFreeIssueKeepsItsPages() throws Exception {
        MagazineViewerActivity reader = readFeatured(StartTest.launch(), 1);
        // With the network off, the free issue still shows its three pages after the purchase
        // result is delivered.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        reader.getSupportFragmentManager().findFragmentByTag("magazineviewer").onActivityResult(1414, Activity.RESULT_OK, null);
        StartTest.settle();
        assertEquals(3, pager(reader).getAdapter().getCount());
    }

    @Test
    public void galleryCaptionLiesOnTheCentredImage() throws Exception {
        // The nested class is reached by its binary name with "$" and built through its Context
        // constructor.
        Class<?> type = Class.forName(Gallery.class.getName() + "$GalleryImageViewWithText");
        Constructor<?> constructor = type.getDeclaredConstructor(android.content.Context.class);
        constructor.setAccessible(true);
        ImageView view = (ImageView) constructor.newInstance(RuntimeEnvironment.getApplication());
        // A 100 × 200 bitmap fits a 400 × 200 view at scale min(400/100, 200/200) = 1, so it spans
        // x 150-250.
        view.layout(0, 0, 400, 200);
        Bitmap tall = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.WHITE);
        view.setImageBitmap(tall);
        Method title = type.getMethod("setTitle", String.class);
        title.setAccessible(true);
        title.invoke(view, "Harbour");
        Bitmap screen = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // Fitted in the centre the image spans x 150-250; the band lies on its bottom from its left edge.
        assertTrue(screen.getPixel(152, 199) != Color.WHITE && screen.getPixel(152, 199) != 0);
        assertEquals(0, screen.getPixel(140, 199));
    }

    @Test
    public void soundTracksSwitchWhilePreparing() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every new MediaPlayer fails the test on any call made in an invalid state, and its
        // shadow is kept in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        String first = "http://h/first.mp3", second = "http://h/second.mp3";
        for (String url : new String[]{first, second}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        SoundPlayer.ProgressEventsCallBack progress = new SoundPlayer.ProgressEventsCallBack() {
            public void setDuration(int duration) { }
            public void setProgress(int position) { }
            public void onCompletion() { }
        };
        MediaPlayerManager manager = MediaPlayerManager.getInstance();
        // Play tapped twice while the track prepares, then another track, then the page leaves.
        manager.startMediaPlayer(first, progress);
        manager.startMediaPlayer(first, progress);
        manager.startMediaPlayer(second, progress);
        // Switching to the second track must have ended the first player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // Clearing the callback is what happens when the page leaves. After idling, the second
        // track still plays, and the repeated tap on the first made no third player.
        manager.setProgressEventsCallBack(null);
        idle();
        assertTrue(manager.isMediaPlaying());
        assertEquals(2, players.size());
    }

    @Test
    public void skewedSoundPlayerAnswersOnItsDrawnButton() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The TileView is built directly, with a 1000 × 1000 view and page, so page units equal
        // pixels.
        TileView tileView = new TileView(activity, "double_spread", false);
        tileView.setSize(1000, 1000);
        tileView.setPageSize(1000, 1000);
        // A 200 x 100 card centred at (200, 100), its x skewed by half its y.
        SoundData sound = new Persister().read(SoundData.class,
                "<sound_player><mask>-100,-50,0,0,100,50</mask><matrix>1,1,0,0.5,200,100</matrix></sound_player>");
        List<String> played = new ArrayList<>();
        // The callback records each stream it is asked to play instead of starting a media player.
        SoundPlayer player = new SoundPlayer(activity, tileView.detailManager, 2, sound, new SoundManager.PlayerEventsCallBack() {
            public void play(String streamUrl, SoundPlayer soundPlayer, SoundPlayer.ProgressEventsCallBack callBack) {
                played.add(streamUrl);
            }
            public void pause() { }
            public void showNetworkError() { }
        });
        // The active layer and the stream URL are set, then the player is drawn, so the button's
        // drawn position exists before the touch.
        player.setActiveLayer(new ActiveLayer2(sound, tileView.detailManager));
        player.setStreamUrl("http://h/s.mp3");
        player.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)));
        // The play button (card x 113-188, y 13-88) is drawn around (250, 100).
        touch(player, 250, 100);
        assertEquals(1, played.size());
    }

    @Test
    public void onlineVideoLetsGoOfItsCustomTabsBinding() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A binder is registered for Chrome's custom tabs service, so the bind that
        // popupOnlineVideo makes succeeds.
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                .setPackage("com.android.chrome"), new ComponentName("com.android.chrome", "Tabs"), new Binder());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ActiveDataActionUtils().popupOnlineVideo("youtube:yt1001demo1", activity, 5);
        idle();
        // Exactly one service connection was unbound once the looper had run.
        assertEquals(1, app.getUnboundServiceConnections().size());
    }

    // ------------------------------------------------------------------ helpers

    /** Taps Read on the featured cover at the position and opens the reader it starts. */
    private static MagazineViewerActivity readFeatured(FragmentActivity home, int position) throws Exception {
        // Only the activity is returned; tests that must recreate the reader call openFeatured for
        // the controller.
        return openFeatured(home, position).get();
    }

    private static ActivityController<MagazineViewerActivity> openFeatured(FragmentActivity home, int position) throws Exception {
        // The tablet layout has no cover pager, so the position only applies where one exists.
        ViewPager covers = home.findViewById(R.id.explore_pager);
        if (covers != null) {
            covers.setCurrentItem(position, false);
            idle();
        } // the tablet's featured screen starts on its first issue
        home.findViewById(R.id.btn_read).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The intent Read started must target the reader before the reader is built from it with
        // setup().
        assertEquals(MagazineViewerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MagazineViewerActivity> reader = Robolectric.buildActivity(MagazineViewerActivity.class, intent).setup();
        StartTest.settle();
        return reader;
    }

    /** Android runs the download service that the app started, as it does. */
    private static void runDownloadService() throws Exception {
        // The next service the app started is taken from the application's shadow, and its command
        // is run with flags 0 and start ID 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(com.jaltetix.service.MagazineResDownloadService.class, service).create().startCommand(0, 1);
        StartTest.settle();
    }

    private static void installApp(MagazineViewerActivity reader, String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(reader.getPackageManager()).installPackage(app);
        // The resolve info is registered for an intent that names only the package, so a lookup
        // for that package finds an activity.
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = packageName;
        activity.activityInfo.name = packageName + ".Main";
        shadowOf(reader.getPackageManager()).addResolveInfoForIntent(new Intent().setPackage(packageName), activity);
    }

    private static ViewPager pager(MagazineViewerActivity reader) {
        return reader.findViewById(R.id.explore_pager);
    }

    private static TileView pageView(MagazineViewerActivity reader) {
        // The page is taken from the adapter's current fragment, so it always follows the pager's
        // selected item.
        View page = ((ImagePagerAdapter) pager(reader).getAdapter()).getCurrentFragment().getView();
        return find(page, TileView.class);
    }

    private static int loadedPageImages(TileView page) {
        // The first child of a TileView is its page image layer.
        return loadedImages((ViewGroup) page.getChildAt(0));
    }

    /**
     * Counts the ImageViews in the subtree, the view itself included, that have a drawable.
     */
    private static int loadedImages(View view) {
        List<ImageView> images = new ArrayList<>();
        collect(view, ImageView.class, images);
        int loaded = 0;
        for (ImageView image : images) {
            loaded += image.getDrawable() != null ? 1 : 0;
        }
        return loaded;
    }

    /** The pictures an element shows now (identities of its images' drawables). */
    private static String pictures(View view) {
        List<ImageView> images = new ArrayList<>();
        collect(view, ImageView.class, images);
        StringBuilder all = new StringBuilder();
        for (ImageView image : images) {
            all.append(System.identityHashCode(image.getDrawable())).append('|');
        }
        return all.toString();
    }

    /** A video element: its play icon over its loaded thumbnail. */
    private static void assertThumbnailWithPlayIcon(View element) {
        // The first ImageView found depth-first is the thumbnail; a BitmapDrawable background on
        // it is the play icon.
        ImageView thumbnail = find(element, ImageView.class);
        assertNotNull(thumbnail.getDrawable());
        assertTrue(element.getClass().getSimpleName(), thumbnail.getBackground() instanceof BitmapDrawable);
    }

    /** Opens the circular menu with its button and taps its item (0 grid, 1 share, 2 save). */
    private static void menu(MagazineViewerActivity reader, int item) throws Exception {
        CircularMenu menu = reader.findViewById(R.id.radial_menu);
        int radius = reader.getResources().getDimensionPixelSize(R.dimen.menu_radius);
        // The menu's button is centred radius / 2 from the left; toggleMenu gives its y and starts
        // the reveal.
        int anchorX = radius / 2;
        int anchorY = toggleMenu(reader);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        draw(reader);
        // The items sit half way between the button and the menu's edge, at 272.5, 317.5, 2.5 degrees.
        double angle = Math.toRadians(250 + 45 * item + 22.5);
        // radius / 3 is integer division. With a 120 px radius, (40 + 120) / 2 = 80 px, so item 0
        // is about (63, anchorY - 80).
        float distance = (radius / 3 + radius) / 2f;
        touch(menu, (int) (anchorX + distance * Math.cos(angle)), (int) (anchorY + distance * Math.sin(angle)));
        StartTest.settle();
    }

    /** Taps the circular menu's button (the reveal starts); returns the button's y. */
    private static int toggleMenu(MagazineViewerActivity reader) {
        CircularMenu menu = reader.findViewById(R.id.radial_menu);
        int radius = reader.getResources().getDimensionPixelSize(R.dimen.menu_radius);
        // For example, a 640 px high menu with a 120 px radius and 16 px padding gives 640 - 40 -
        // 16 = 584.
        int anchorY = menu.getHeight() - radius / 3 - reader.getResources().getDimensionPixelSize(R.dimen.menu_padding);
        touch(menu, radius / 2, anchorY);
        return anchorY;
    }

    /** Draws the screen, as showing it does. */
    private static void draw(MagazineViewerActivity reader) throws Exception {
        View decor = reader.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so the whole window is drawn once.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int x, int y) {
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap. Two calls of touch() in a
        // row are separate taps, not a double tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A single tap on the page at content coordinates of the fitted page (detail pixels). */
    private static void tapAt(TileView page, int detailX, int detailY) {
        // A detail point maps to the view by scale minus scroll: at scale 0.5 and no scroll, x 840
        // becomes 420. 500 ms of looper time then runs what the tap posted.
        touch(page, (int) (detailX * page.getScale()) - page.getScrollX(), (int) (detailY * page.getScale()) - page.getScrollY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void tapElement(TileView page, MediaElement element) {
        Rect area = element.getCurrentElementDrawAreaRect();
        // The element is tapped at the centre of its current draw area.
        tapAt(page, area.centerX(), area.centerY());
    }

    /** Taps the page's element of the type; returns the intent it sent (checked against target). */
    private static Intent tap(MagazineViewerActivity reader, TileView page, Class<? extends MediaElement> type, Class<?> target) {
        tapElement(page, elements(page, type).get(0));
        // A dialog target starts no activity, so there is no intent to read.
        if (target == MessageDialogFragment.class) {
            return null;
        }
        return next(reader, target);
    }

    private static Intent next(MagazineViewerActivity reader, Class<?> target) {
        // The intent is read from the application's shadow, so activities started through any
        // context are found.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity started", intent);
        if (target != null) {
            assertEquals(target.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    private static List<MediaElement> elements(TileView page, Class<? extends MediaElement> type) {
        List<MediaElement> found = new ArrayList<>();
        // Elements are found in pre-order, so get(0) is the first in the tree.
        collect(page, type, found);
        return found;
    }

    private static Fragment findDialog(FragmentActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of the type, or null when the manager holds none.
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    private static View findTagged(View view, int id, Object tag) {
        // Checks the node before its children, and the tag is compared with equals.
        if (view.getId() == id && tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) view).getChildAt(i), id, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The vertical offset a view's last animation leaves it at. */
    private static float endTranslationY(View view) {
        Animation animation = view.getAnimation();
        // The animation is set up with the view's own size, started at time 0 and read at 10 000
        // ms, taken as past its end. The matrix's y translation is its final offset.
        animation.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation(10_000, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    private static <T> T find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        // Returns the first match in pre-order, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> void collect(View view, Class<? extends T> type, List<T> found) {
        // Recursive pre-order walk: a matching view is added before its children, and matches
        // inside it are still collected.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void idle() {
        // Runs every task already queued on the main looper; unlike idleFor, the clock does not
        // move.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
