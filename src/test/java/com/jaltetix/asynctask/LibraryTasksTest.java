/*
 * Exercises the two library tasks against the shared MagazineResourceManager and MagazineResInfo
 * singletons. store() writes an issue's XML to the device as the store tasks do.
 * LoadMyLibraryMagazinesTask then merges those device copies with a server list, and
 * RemoveMagazineTask deletes one stored issue along with its files, its id entries and its
 * in-progress download. Results come back through listeners, and waitFor polls the main looper
 * until one arrives. The singletons outlive each test, so the @After method removes every stored
 * issue and empties the on-device id set.
 */
package com.jaltetix.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.data.magazinedata.magazinemobilefull.Full_MagazineMobileFull;
import com.jaltetix.data.magazinedata.magazinemobilefull.Full_MagazineMobileFullTest;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.dataparser.JaltetixXmlWrapper;
import com.jaltetix.interfaces.LibraryLoadListener;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.service.MagazineResDownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The library: server and device copies merged; removing a stored issue. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTasksTest {

    /**
     * A singleton, so stored issues carry over between tests until forgetStoredIssues clears them.
     */
    private final MagazineResourceManager mResourceManager = MagazineResourceManager.getInstance();

    @After
    public void forgetStoredIssues() {
        for (String id : mResourceManager.getOnThisDeviceMagazineIds()) {
            mResourceManager.removeMagazine(id);
        }
        // MagazineResInfo keeps its own on-device id set, which is emptied here too so the next
        // test starts with none.
        MagazineResInfo.getInstance().getOnThisDeviceIds().clear();
    }

    @Test
    public void libraryMergesServerAndDeviceCopies() throws Exception {
        // Both device copies come from ISSUE_REPLY, so both carry the title "Issue 1".
        store("1001");
        store("2002");
        // The server list holds 1001, which is also stored on the device, and 3003, which exists
        // only on the server.
        List<Magazine> server = new Persister().read(Full_MagazineList.class, "<Envelope><Response><Status>0</Status>"
                + "<GetMagazineList><magazine><ID>1001</ID><title>On the server</title></magazine>"
                + "<magazine><ID>3003</ID><title>Bought</title></magazine></GetMagazineList></Response></Envelope>", false)
                .getResponse().getMagazineList();
        final List<List<Magazine>> delivered = new ArrayList<>();
        final List<Set<String>> deviceIds = new ArrayList<>();

        // MY_LIBRARY_ALL asks for the whole library, which arrives through updateMagazines; the
        // other callback fails the test if it is reached.
        new LoadMyLibraryMagazinesTask(server, JaltetixConsts.MY_LIBRARY_ALL).addLibraryLoadListener(new LibraryLoadListener() {
            @Override
            public void updateMagazines(List<Magazine> magazines, Set<String> onThisDeviceIds) {
                delivered.add(magazines);
                deviceIds.add(onThisDeviceIds);
            }

            @Override
            public void updateOnThisDeviceMagazines(List<Magazine> magazines, Set<String> onThisDeviceIds) {
                throw new AssertionError("the all tab was asked for");
            }
        }).execute();
        // execute starts the task; waitFor returns once the listener has added a result.
        waitFor(delivered);

        List<Magazine> all = delivered.get(0);
        assertEquals(3, all.size());
        // The device copy replaces the server's entry in its place; the device-only copy comes last.
        assertEquals("1001", all.get(0).getId());
        // "Issue 1" rather than "On the server" shows that the stored copy's data took the server
        // entry's place.
        assertEquals("Issue 1", all.get(0).getTitle());
        // 1001 is also on the server, so it is not marked removable, while 2002, which is only on
        // the device, is.
        assertFalse(all.get(0).isRemoveable());
        assertEquals("3003", all.get(1).getId());
        assertEquals("2002", all.get(2).getId());
        assertTrue(all.get(2).isRemoveable());
        assertTrue(deviceIds.get(0).contains("1001") && deviceIds.get(0).contains("2002"));
    }

    @Test
    public void removingAnIssueDeletesItsFiles() throws Exception {
        // This issue is made the in-progress download below, so removing it must also stop that
        // download.
        MagazineMobileFull removed = store("1001");
        store("2002");
        // Creates the issue's resource folder with one page image, so the test can see the files
        // go.
        File resources = mResourceManager.getMagazineResDir("1001");
        assertTrue(resources.mkdirs());
        new FileOutputStream(new File(resources, "page_0_0.jpg")).close();
        MagazineResInfo.getInstance().getOnThisDeviceIds().add("1001");
        // Its download is the one in progress.
        mResourceManager.addWaitingMagazine(removed);
        final List<String> completed = new ArrayList<>();

        Context context = RuntimeEnvironment.application;
        // getInProgressMagazineId passes the waiting issue's id. 4 is a list position that the
        // listener echoes back.
        new RemoveMagazineTask(context, removed.getMagazine(), mResourceManager.getInProgressMagazineId(), 4)
                .addRemoveMagazineListener((magazineId, position) -> completed.add(magazineId + "@" + position))
                .execute();
        waitFor(completed);

        // The listener receives the removed id and the position passed in, here "1001@4".
        assertEquals("1001@4", completed.get(0));
        assertFalse(resources.exists());
        assertFalse(mResourceManager.getOnThisDeviceMagazineIds().contains("1001"));
        // Only the removed issue goes; 2002 stays stored.
        assertTrue(mResourceManager.getOnThisDeviceMagazineIds().contains("2002"));
        assertFalse(MagazineResInfo.getInstance().getOnThisDeviceIds().contains("1001"));
        assertTrue(mResourceManager.getWaitingList().isEmpty());
        // Removing the in-progress issue stops MagazineResDownloadService, which shows up as the
        // next stopped service.
        Intent stopped = shadowOf(RuntimeEnvironment.application).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(MagazineResDownloadService.class.getName(), stopped.getComponent().getClassName());
    }

    /** Keeps an issue on the device as the store tasks do. */
    private MagazineMobileFull store(String id) throws Exception {
        // Swaps the fixed 1001 ID in ISSUE_REPLY for the given one; everything else, the title
        // included, stays as in the shared reply.
        MagazineMobileFull issue = new Persister().read(Full_MagazineMobileFull.class,
                Full_MagazineMobileFullTest.ISSUE_REPLY.replace("<ID>1001</ID>", "<ID>" + id + "</ID>"), false)
                .getResponse().getMagazineMobileFull();
        // The store must succeed, or the test fails here rather than later inside a task.
        assertTrue(mResourceManager.storeMagazineXml(id, JaltetixXmlWrapper.toXml(issue)));
        return issue;
    }

    private static void waitFor(List<?> results) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. Each round idles the main looper so
        // that callbacks posted to it can run.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse("no result in time", results.isEmpty());
    }
}
