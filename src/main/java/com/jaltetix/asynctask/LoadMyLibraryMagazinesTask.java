/*
 * Builds the magazine list for one of two library tabs on a background thread and hands it to a
 * listener when done. doInBackground reads the stored XML for every magazine id kept on this
 * device and parses each into a Magazine marked as stored, with download counts and percent. For
 * the MY_LIBRARY_ALL tab it merges these into the list given to the constructor. The device id set
 * and the lists are fields filled in doInBackground and read later in onPostExecute, which reports
 * only to a listener attached with addLibraryLoadListener.
 */
package com.jaltetix.asynctask;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.dataparser.JaltetixXmlWrapper;
import com.jaltetix.interfaces.LibraryLoadListener;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.manager.resourcemanager.util.MagazineResPaths;
import com.jaltetix.qozix.os.AsyncTask;
import com.jaltetix.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LoadMyLibraryMagazinesTask extends AsyncTask<Void, Void, List<Magazine>> {

    private LibraryLoadListener libraryLoadListener;
    private List<Magazine> mAllMagazines;
    /**
     * Starts empty, so the on-this-device tab returns an empty list rather than null when nothing
     * parses.
     */
    private List<Magazine> mOnThisDeviceMagazines = new ArrayList<>();
    private Set<String> mOnThisDeviceIds;
    private MagazineResourceManager magazineResourceManager;
    private int mSelectedTab;

    /**
     * Only MY_LIBRARY_ALL keeps the given list; for MY_LIBRARY_ON_THIS_DEVICE the argument is
     * ignored and mAllMagazines stays null until doInBackground fills it from storage.
     */
    public LoadMyLibraryMagazinesTask(List<Magazine> allMagazines, @JaltetixConsts.LibraryTabIndexes int selectedTab) {
        this.magazineResourceManager = MagazineResourceManager.getInstance();
        this.mSelectedTab = selectedTab;
        switch (mSelectedTab) {
            case JaltetixConsts.MY_LIBRARY_ALL:
                this.mAllMagazines = allMagazines;
                break;
            case JaltetixConsts.MY_LIBRARY_ON_THIS_DEVICE:
                break;
        }
    }

    @Override
    protected List<Magazine> doInBackground(Void... params) {
        // Kept in a field because onPostExecute passes the same id set to the listener.
        mOnThisDeviceIds = magazineResourceManager.getOnThisDeviceMagazineIds();

        if (mOnThisDeviceIds != null && mOnThisDeviceIds.size() > 0) {
            List<String> onThisDeviceXmls = magazineResourceManager.getOnThisDeviceMagazineXmls(mOnThisDeviceIds);
            // Empty XML strings and XML that parses to no magazine are skipped, so the result can
            // be shorter than the id set.
            for (String xml : onThisDeviceXmls) {

                if (!TextUtils.isEmpty(xml)) {
                    MagazineMobileFull magazineMobileFull = JaltetixXmlWrapper.getMagazineMobileFull(xml);
                    if (magazineMobileFull != null && magazineMobileFull.getMagazine() != null) {
                        magazineMobileFull.getMagazine().setStoredMagazineState(true);
                        mOnThisDeviceMagazines.add(loadMagazineWithResDownloadCount(magazineMobileFull));
                    }
                }
            }
        }

        // Falls back to the stored magazines when no list was kept; with no stored ids that
        // fallback is null, so the MY_LIBRARY_ALL tab then returns null.
        if (mAllMagazines == null) {
            mAllMagazines = getOfflineMagazinesOnThisDevice();
        }

        switch (mSelectedTab) {
            case JaltetixConsts.MY_LIBRARY_ALL:
                // Merging runs only when ids are stored; otherwise the kept list is returned
                // unchanged.
                if (mOnThisDeviceIds != null && mOnThisDeviceIds.size() > 0) {
                    mAllMagazines = getAllMergedMagazines();
                }
                return mAllMagazines;

            case JaltetixConsts.MY_LIBRARY_ON_THIS_DEVICE:
                return mOnThisDeviceMagazines;

            default:
                return mOnThisDeviceMagazines;
        }
    }

    @Nullable
    private ArrayList<Magazine> getOfflineMagazinesOnThisDevice() {
        ArrayList<Magazine> magazines;
        MagazineResourceManager magazineResourceManager = MagazineResourceManager.getInstance();
        Set<String> magazineIds = magazineResourceManager.getOnThisDeviceMagazineIds();

        if (magazineIds != null && magazineIds.size() > 0) {
            List<String> onThisDeviceXmls = magazineResourceManager.getOnThisDeviceMagazineXmls(magazineIds);
            MagazineMobileFull magazineMobileFull;
            magazines = new ArrayList<>();

            for (int i = 0, len = onThisDeviceXmls.size(); i < len; i++) {
                String fullMagazineXml = onThisDeviceXmls.get(i);
                if (!onThisDeviceXmls.get(i).equals("")) {
                    magazineMobileFull = JaltetixXmlWrapper.getMagazineMobileFull(fullMagazineXml);
                    if (magazineMobileFull != null && magazineMobileFull.getMagazine() != null) {
                        magazines.add(magazineMobileFull.getMagazine());
                    }
                }
            }
        } else {
            magazines = null;
            LogUtils.i("Magazines are empty or doesn't exist on this device!.");
        }
        return magazines;
    }

    @Override
    protected void onPostExecute(List<Magazine> magazines) {
        // Without a listener the result is dropped, and a tab value other than the two handled
        // triggers no call either.
        if (libraryLoadListener != null) {
            switch (mSelectedTab) {
                case JaltetixConsts.MY_LIBRARY_ALL:
                    libraryLoadListener.updateMagazines(magazines, mOnThisDeviceIds);
                    break;
                case JaltetixConsts.MY_LIBRARY_ON_THIS_DEVICE:
                    libraryLoadListener.updateOnThisDeviceMagazines(magazines, mOnThisDeviceIds);
                    break;
            }
        }
    }

    /**
     * Returns this so it can be chained before execution.
     */
    public LoadMyLibraryMagazinesTask addLibraryLoadListener(LibraryLoadListener libraryLoadListener) {
        this.libraryLoadListener = libraryLoadListener;
        return this;
    }

    /**
     * Replaces each entry whose id matches a stored magazine and appends stored magazines that
     * match none, flagged removable. count tallies non-matching entries, so count equal to the
     * size means no match: with all = [A, B] and stored = [B', C], B' replaces index 1 with count
     * 1, and C gets count 2 == 2, giving [A, B', C]. The constructor's list object is changed in
     * place and grows during the loop, so later stored magazines are also compared against
     * appended ones.
     */
    private List<Magazine> getAllMergedMagazines() {
        if (mAllMagazines.size() > 0) {
            for (int i = 0; i < mOnThisDeviceMagazines.size(); i++) {
                int count = 0;
                for (int j = 0; j < mAllMagazines.size(); j++) {
                    if (mOnThisDeviceMagazines.get(i).getId().equals(mAllMagazines.get(j).getId())) {
                        mAllMagazines.set(j, mOnThisDeviceMagazines.get(i));
                    } else {
                        count++;
                    }
                }
                if (count != 0 && count == mAllMagazines.size()) {
                    mOnThisDeviceMagazines.get(i).setRemoveable(true);
                    mAllMagazines.add(mOnThisDeviceMagazines.get(i));
                }
            }
        } else {
            // With an empty list every stored magazine is appended and flagged removable.
            for (int i = 0; i < mOnThisDeviceMagazines.size(); i++) {
                mOnThisDeviceMagazines.get(i).setRemoveable(true);
            }
            mAllMagazines.addAll(mOnThisDeviceMagazines);
        }

        return mAllMagazines;
    }

    private Magazine loadMagazineWithResDownloadCount(MagazineMobileFull magazineMobileFull) {
        Magazine magazine = magazineMobileFull.getMagazine();
        String magazineId = magazineMobileFull.getMagazine().getId();
        // The downloaded count comes from the resource manager by id, the total from the resource
        // paths of the parsed magazine.
        int downloadedImageCount = magazineResourceManager.getMagazineDownloadedResCount(magazineId);

        MagazineResPaths magazineResPaths = new MagazineResPaths(magazineMobileFull);
        int magazineTotalResCount = magazineResPaths.getMagazineResTotalCount();
        magazine.setDownloadsResCount(downloadedImageCount);
        magazine.setTotalResCount(magazineTotalResCount);
        // The float cast avoids integer division: 30 of 120 resources gives 25.0, not 0. An issue
        // without resources counts as fully downloaded.
        magazine.setDownloadsPercent(magazineTotalResCount == 0 ? 100 : ((float) downloadedImageCount / magazineTotalResCount) * 100);
        return magazine;
    }

}
