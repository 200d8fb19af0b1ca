/*
 * Tests the shared MagazineResourceManager instance in three ways. Storing an issue's XML plus one
 * resource file makes the issue count as on this device, and removing it clears the id, the XML
 * and the files. The waiting queue keeps one entry per issue id, and its head is the in-progress
 * issue. loadWaitingIds requeues only ids whose XML is stored. Every test works on the same
 * getInstance() object, so the @After hook drains the queue to keep one test's queue out of the
 * next.
 */
package com.jaltetix.manager.resourcemanager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltetix.dataparser.JaltetixXmlWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Issues kept on the device (read offline, library "on this device", delete) and the queue of
 * their resource downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineResourceManagerTest {

    private static final String STORED_XML = "<GetMagazineMobileFull><Status>0</Status>"
            + "<magazine><ID>1002</ID><title>Mountain Trails</title></magazine><pages/></GetMagazineMobileFull>";

    /**
     * getInstance() returns the same object in every test, so stored XML and queued issues persist
     * across tests unless a test removes them.
     */
    private final MagazineResourceManager mManager = MagazineResourceManager.getInstance();

    @After
    public void emptyQueue() {
        // Each removeWaitingMagazine() drops the current head, as the second test checks, so the
        // loop ends once getInProgressMagazineId() reports no head.
        while (mManager.getInProgressMagazineId() != null) {
            mManager.removeWaitingMagazine();
        }
    }

    @Test
    public void storedIssueIsOnThisDeviceUntilRemoved() throws Exception {
        assertTrue(mManager.storeMagazineXml("1002", STORED_XML));
        File resource = new File(mManager.getMagazineResDir("1002"), "page_0_0.jpg");
        // mkdirs() creates the issue's resource directory first, and createNewFile() then adds the
        // single file that getMagazineDownloadedResCount counts as 1 below.
        assertTrue(resource.getParentFile().mkdirs() && resource.createNewFile());

        assertEquals(new LinkedHashSet<>(Arrays.asList("1002")), mManager.getOnThisDeviceMagazineIds());
        // Results follow the order of the requested ids, and an id with nothing stored yields an
        // empty string, so "1003" maps to "" in second place.
        assertEquals(Arrays.asList(STORED_XML, ""),
                mManager.getOnThisDeviceMagazineXmls(new LinkedHashSet<>(Arrays.asList("1002", "1003"))));
        assertEquals(1, mManager.getMagazineDownloadedResCount("1002"));

        mManager.removeMagazine("1002");
        assertTrue(mManager.getOnThisDeviceMagazineIds().isEmpty());
        assertEquals("", mManager.getMagazineXml("1002"));
        // removeMagazine deletes the resource file as well as the stored XML, not only the id.
        assertFalse(resource.exists());
    }

    @Test
    public void waitingListQueuesEachIssueOnceAndDropsTheHead() {
        mManager.addWaitingMagazine(JaltetixXmlWrapper.getMagazineMobileFull(STORED_XML));
        // The second add of the same parsed issue leaves the list at one entry, because entries
        // are told apart by issue id.
        mManager.addWaitingMagazine(JaltetixXmlWrapper.getMagazineMobileFull(STORED_XML));
        assertEquals(1, mManager.getWaitingList().size());
        assertEquals("1002", mManager.getInProgressMagazineId());

        mManager.removeWaitingMagazine();
        assertNull(mManager.getInProgressMagazineId());
    }

    @Test
    public void unfinishedStoredDownloadIsQueuedAgain() {
        mManager.storeMagazineXml("1002", STORED_XML);
        mManager.addWaitingId("1002");
        mManager.addWaitingId("1003"); // not stored on the device

        // Only ids with stored XML survive the reload: "1003" is dropped and "1002" becomes the
        // head of a one-entry queue.
        mManager.loadWaitingIds();

        assertEquals(1, mManager.getWaitingList().size());
        assertEquals("1002", mManager.getInProgressMagazineId());
    }
}
