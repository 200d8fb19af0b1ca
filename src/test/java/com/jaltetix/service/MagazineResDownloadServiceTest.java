/*
 * Drives the issue download end to end under Robolectric. fetchIssue asks the publisher API for an
 * issue. storeOnDevice runs the store task and captures the service start it triggers. download
 * then runs MagazineResDownloadService on that intent while a receiver collects the percent
 * broadcasts until one is 100. Both helpers run the main looper between short sleeps, since the
 * work finishes asynchronously. MagazineResourceManager is a singleton shared by all tests, so its
 * waiting list is cleared before each run.
 */
package com.jaltetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.jaltetix.PublisherTestBase;
import com.jaltetix.asynctask.StoreResOnThisDeviceTask;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.manager.resourcemanager.util.MagazineResPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeping an issue on the device: the store task keeps the XML, queues the issue
 * and starts the download service, which stores every resource from the publisher and broadcasts
 * the progress; a paid issue not bought fetches only its preview pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineResDownloadServiceTest extends PublisherTestBase {

    @Test
    public void storedIssueDownloadsAllItsResourcesAndBroadcastsProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MagazineMobileFull issue = fetchIssue("1201");
        // The intent captured from the store task is replayed on a newly built service instance.
        List<Float> percents = download(app, storeOnDevice(app, issue));
        assertEquals(100f, percents.get(percents.size() - 1), 0f);
        // Each percent must be at least the previous one; repeats pass, so 50, 50, 100 is accepted
        // but 60, 40, 100 is not.
        for (int i = 1; i < percents.size(); i++) {
            assertTrue("progress only grows: " + percents, percents.get(i) >= percents.get(i - 1));
        }
        // Total is the number of resources the issue's paths name; the manager's downloaded count
        // must match it exactly.
        int total = new MagazineResPaths(issue).getMagazineResTotalCount();
        assertEquals(total, MagazineResourceManager.getInstance().getMagazineDownloadedResCount("1201"));

        // Removed from the device and kept again, the issue is stored again in full.
        MagazineResourceManager.getInstance().removeMagazine("1201");
        // Removal resets the count, so the second run below must fetch everything again rather
        // than find it already stored.
        assertEquals(0, MagazineResourceManager.getInstance().getMagazineDownloadedResCount("1201"));
        download(app, storeOnDevice(app, issue));
        assertEquals(total, MagazineResourceManager.getInstance().getMagazineDownloadedResCount("1201"));
        assertTrue(MagazineResourceManager.getInstance().getWaitingList().isEmpty());
    }

    @Test
    public void previewIssueDownloadsOnlyItsPreviewPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MagazineMobileFull issue = fetchIssue("1004");
        MagazineResPaths paths = new MagazineResPaths(issue);
        List<String> urls = new ArrayList<>(paths.loadMagazineResURLs());
        urls.addAll(paths.loadHighPriorityResUrls());
        // Captures the page number from a page URL, e.g. a path containing /pages/1004/abc_1_
        // yields 1.
        Pattern pagePattern = Pattern.compile("/pages/1004/[a-z]+_(\\d+)_");
        int pageUrls = 0;
        for (String url : urls) {
            Matcher matcher = pagePattern.matcher(url);
            if (matcher.find()) {
                pageUrls++;
                assertTrue("a preview page (0 or 1): " + url, Integer.parseInt(matcher.group(1)) <= 1);
            }
        }
        // Guards against a pass with no page URLs at all, where the loop would check nothing.
        assertTrue(pageUrls > 0);

        MagazineResourceManager.getInstance().getWaitingList().clear();
        // The issue is queued directly instead of through the store task, so the service is
        // started with a bare intent and has only the queue to go by.
        MagazineResourceManager.getInstance().addWaitingMagazine(issue);
        List<Float> percents = download(app, new Intent(app, MagazineResDownloadService.class));
        assertEquals(100f, percents.get(percents.size() - 1), 0f);
        // The total counted from these paths covers only the preview resources, and exactly that
        // many must be stored.
        assertEquals(paths.getMagazineResTotalCount(), MagazineResourceManager.getInstance().getMagazineDownloadedResCount("1004"));
    }

    /** A preview of the cover and pages 3 and 4: those pages are fetched, and their thumbnails. */
    @Test
    public void previewOfLaterPagesFetchesThosePagesAndTheirThumbnails() throws Exception {
        MagazineMobileFull issue = fetchIssue("1004");
        // The private preview-page list is overwritten by reflection before the paths are built
        // from the issue.
        Field preview = Magazine.class.getDeclaredField("mPreviewPages");
        preview.setAccessible(true);
        preview.set(issue.getMagazine(), "0,3,4");
        MagazineResPaths paths = new MagazineResPaths(issue);
        List<String> urls = new ArrayList<>(paths.loadMagazineResURLs());
        urls.addAll(paths.loadHighPriorityResUrls());
        Set<String> pages = new TreeSet<>();
        Set<String> thumbnails = new TreeSet<>();
        for (String url : urls) {
            Matcher page = Pattern.compile("/pages/1004/[a-z]+_(\\d+)_").matcher(url);
            // Thumbnail URLs are told apart by a start=N parameter.
            Matcher thumbnail = Pattern.compile("start=(\\d+)").matcher(url);
            if (page.find()) {
                pages.add(page.group(1));
            } else if (thumbnail.find()) {
                thumbnails.add(thumbnail.group(1));
            }
        }
        // TreeSet sorts and merges repeats, so several URLs of page 3 still give one entry; the
        // strings sort as text, which matches numeric order for one-digit pages.
        assertEquals("[0, 3, 4]", pages.toString());
        // Only starts 0 and 3 are expected, not one per preview page.
        assertEquals("[0, 3]", thumbnails.toString());
    }

    /**
     * Runs the store task: the issue is then on the device and the download service started.
     */
    public static Intent storeOnDevice(Application app, MagazineMobileFull issue) throws Exception {
        // The managers are the app's singletons: issues earlier tests left waiting are dropped.
        MagazineResourceManager.getInstance().getWaitingList().clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new StoreResOnThisDeviceTask(activity, issue, true).execute();
        Intent started = null;
        // The task completes asynchronously; each round runs pending main-looper work and checks
        // for a recorded service start, giving up after 100 rounds of 20 ms sleep.
        for (int i = 0; i < 100 && started == null; i++) {
            idle();
            started = shadowOf(app).getNextStartedService();
            Thread.sleep(20);
        }
        assertNotNull(started);
        assertEquals(MagazineResDownloadService.class.getName(), started.getComponent().getClassName());
        String id = issue.getMagazine().getId();
        // Both the resource manager and MagazineResInfo must list the issue as on this device.
        assertTrue(MagazineResourceManager.getInstance().getOnThisDeviceMagazineIds().contains(id));
        assertTrue(MagazineResInfo.getInstance().getOnThisDeviceIds().contains(id));
        return started;
    }

    public static MagazineMobileFull fetchIssue(String id) throws Exception {
        // A synchronous call: the test thread blocks until the API answers.
        MagazineMobileFull issue = new RemoteApiManager().getMagazineMobileFull(id).execute().body().getResponse().getMagazineMobileFull();
        assertEquals(id, issue.getMagazine().getId());
        return issue;
    }

    /**
     * Runs the service until it broadcasts 100 % for the queued issue; returns the percents.
     */
    public static List<Float> download(Application app, Intent intent) throws Exception {
        // A copy-on-write list, since the loop condition reads it while the receiver may append.
        List<Float> percents = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                // A broadcast lacking the percent extra is recorded as -1.
                percents.add(received.getFloatExtra("MAGAZINE_DOWNLOAD_PERCENT", -1));
            }
        };
        // Registered before the service starts, so no early broadcast is missed.
        app.registerReceiver(receiver, new IntentFilter(app.getPackageName() + ".UPDATE_MAGAZINE_STATE_ACTION"));
        Robolectric.buildService(MagazineResDownloadService.class, intent).create().startCommand(0, 1);
        // Polls up to 400 rounds of 50 ms, stopping as soon as 100 arrives.
        for (int i = 0; i < 400 && !percents.contains(100f); i++) {
            idle();
            Thread.sleep(50);
        }
        // One last pass delivers broadcasts queued after the 100.
        idle();
        // Unregistering keeps later tests, which share the application, from adding to this list.
        app.unregisterReceiver(receiver);
        assertTrue("progress reached 100: " + percents, percents.contains(100f));
        return percents;
    }

    /**
     * Runs every task queued on the paused main looper, broadcast deliveries included.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
