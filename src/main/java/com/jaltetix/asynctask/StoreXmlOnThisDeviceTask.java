package com.jaltetix.asynctask;

import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;

/**
 * Keeps the issue open in the reader on this device (the reader's "download" menu item): stores its
 * XML, records it as on this device, queues its resources, starts the download service and marks
 * the reader's issue as stored.
 */
public class StoreXmlOnThisDeviceTask extends StoreResOnThisDeviceTask {

    private final MagazineViewerActivity mActivity;
    private final String mMagazineId;

    public StoreXmlOnThisDeviceTask(MagazineViewerActivity activity, MagazineMobileFull magazineMobileFull, String magazineId) {
        super(activity, magazineMobileFull, true);
        mActivity = activity;
        mMagazineId = magazineId;
    }

    @Override
    protected void onPostExecute(Boolean isXmlStored) {
        super.onPostExecute(isXmlStored);
        if (isXmlStored) {
            mActivity.changeMagazineStoreState();
        }
    }

    @Override
    protected String getMagazineId() {
        return mMagazineId;
    }
}
