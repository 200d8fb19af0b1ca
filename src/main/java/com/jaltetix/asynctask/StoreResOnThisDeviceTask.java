package com.jaltetix.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.dataparser.JaltetixXmlWrapper;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.qozix.os.AsyncTask;
import com.jaltetix.service.MagazineResDownloadService;

/**
 * Queues an opened issue's resources (pages, thumbnails, media, zoom tiles) for download and starts
 * {@link MagazineResDownloadService}. Asked to, it first stores the XML, which puts the
 * issue on this device.
 */
public class StoreResOnThisDeviceTask extends AsyncTask<Void, Void, Boolean> {

    private final Context mContext;
    private final MagazineMobileFull mMagazineMobileFull;
    private final boolean mStoreMagazineXml;

    public StoreResOnThisDeviceTask(Activity activity, MagazineMobileFull magazineMobileFull, boolean storeMagazineXml) {
        mContext = activity.getApplicationContext();
        mMagazineMobileFull = magazineMobileFull;
        mStoreMagazineXml = storeMagazineXml;
    }

    /**
     * @return whether the XML was stored
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (!mStoreMagazineXml) {
            return false;
        }
        String xml = JaltetixXmlWrapper.toXml(mMagazineMobileFull);
        return xml != null && MagazineResourceManager.getInstance().storeMagazineXml(getMagazineId(), xml);
    }

    @Override
    protected void onPostExecute(Boolean isXmlStored) {
        if (isXmlStored) {
            MagazineResInfo.getInstance().getOnThisDeviceIds().add(getMagazineId());
        }
        MagazineResourceManager.getInstance().addWaitingMagazine(mMagazineMobileFull);
        mContext.startService(new Intent(mContext, MagazineResDownloadService.class));
    }

    protected String getMagazineId() {
        return mMagazineMobileFull.getMagazine().getId();
    }
}
