/*
 * Starts a local HTTP server once for the class, points ServerConfig's system property at it, and
 * loads images through numbered Glide instances with downloadOnly. The server records each request
 * path in sRequests, and both tests count those paths to see how often a file was really fetched.
 * Instance 2 loads issue pages tagged with an issue id, whose stored count MagazineResourceManager
 * reports; instance 1 loads a cover. Disk caches are cleared on a background thread, as Glide
 * requires, and the cache folders are inspected directly.
 */
package com.jaltetix.glide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jaltetix.factory.ServerConfig;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Image loading: the server setting, the offline store of an issue's resources, the numbered
 * instances' own caches.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideTest {

    /**
     * Written by the server's handler thread and read by the test thread, hence a copy-on-write
     * list; nothing clears it, so the tests use distinct paths.
     */
    private static final List<String> sRequests = new CopyOnWriteArrayList<>();
    private static HttpServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back from getAddress
        // when the property is set.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets 200 with the same small body, so any requested file loads.
        sServer.createContext("/", exchange -> {
            sRequests.add(exchange.getRequestURI().getPath());
            byte[] body = "image bytes".getBytes("UTF-8");
            // The length announced here must equal the bytes written below, or the exchange ends
            // short.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        sServer.start();
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        // The property is cleared before the server stops so later classes don't resolve images
        // against a closed port.
        System.clearProperty(ServerConfig.PROPERTY);
        sServer.stop(0);
    }

    @Test
    public void issueResourceComesFromServerSettingAndIsReadOfflineFromItsStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        download(Glide.with(context, 2).load(page("42")));
        assertEquals(1, sRequests.stream().filter("/pages/42/page_1.jpg"::equals).count());
        assertEquals(1, MagazineResourceManager.getInstance().getMagazineDownloadedResCount("42"));

        // With instance 2's own cache emptied, the page is read from the issue's store.
        onBackground(() -> Glide.get(context, 2).clearDiskCache());
        download(Glide.with(context, 2).load(page("42")));
        // The count stays 1: with the cache emptied, the second load made no new request.
        assertEquals(1, sRequests.stream().filter("/pages/42/page_1.jpg"::equals).count());
    }

    @Test
    public void coverComesFromServerSettingAndClearingCoverCacheKeepsIssueResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each number yields its own request manager.
        assertNotSame(Glide.with(context, 1), Glide.with(context, 2));
        download(Glide.with(context, 1).load("https://www.publisher.example/covers/7.jpg"));
        assertTrue(sRequests.contains("/covers/7.jpg"));
        download(Glide.with(context, 2).load(page("43")));
        // Each instance keeps its disk cache in a folder named glide_disk_cache_ plus its number,
        // under the app's cache dir.
        File coverCache = new File(context.getCacheDir(), "glide_disk_cache_1");
        File issueCache = new File(context.getCacheDir(), "glide_disk_cache_2");
        // Counted before clearing, so the issue folder can be compared afterwards.
        int issueCacheFiles = issueCache.list().length;
        assertTrue(coverCache.list().length > 0);

        onBackground(() -> Glide.get(context, 1).clearDiskCache());
        assertEquals(0, coverCache.list().length);
        // Clearing instance 1 empties only its own folder; the issue folder keeps its file count,
        // and issue 43 still counts one downloaded resource.
        assertEquals(issueCacheFiles, issueCache.list().length);
        assertEquals(1, MagazineResourceManager.getInstance().getMagazineDownloadedResCount("43"));
    }

    private static GlideImage page(String magazineId) {
        // The second argument tags the image with the issue it belongs to.
        return new GlideImage("https://www.publisher.example/pages/" + magazineId + "/page_1.jpg", magazineId);
    }

    /**
     * Starts the download, then pumps the looper up to 100 times with 50 ms sleeps, about 5 s. It
     * fails unless the target received a File; a load failure stores its exception, which ends the
     * loop early and shows in the message.
     */
    private static void download(DrawableTypeRequest<?> request) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        request.downloadOnly(new SimpleTarget<File>() {
            @Override
            public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                result.set(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                result.set(e);
            }
        });
        for (int i = 0; i < 100 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("image loaded: " + result.get(), result.get() instanceof File);
    }

    private static void onBackground(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.start();
        // join waits at most 5 s, after which the test goes on whether or not the clearing has
        // finished.
        thread.join(5000);
    }
}
