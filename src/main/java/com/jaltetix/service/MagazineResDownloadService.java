package com.jaltetix.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.jaltetix.glide.utils.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.manager.resourcemanager.util.MagazineResPaths;
import com.jaltetix.utils.LogUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Started service that fetches the images of queued magazines through Glide and broadcasts
 * download progress, one magazine at a time.
 */
public class MagazineResDownloadService extends Service {

    public static final String KEY_DOWNLOAD_MAGAZINE_IS_CANCELED = "cancel";
    private static final long CHECK_STORAGE_DELAYED_MILLI = 20000;
    /**
     * 400 * 1024 * 1024 = 419,430,400 bytes, which still fits in an int before widening to long.
     */
    private static final long AVAILABLE_STORAGE_SIZE_BORDER = 400 * 1024 * 1024; //400 MB

    private static final int RES_HIGH_PRIORITY = 1;
    private static final int RES_NORM_PRIORITY = 2;

    private int resDownloadsCount;
    private int highPriorityResDownloadsCount;
    private int magazineTotalResCount;
    private int imageIndex;
    private String newMagazineId;
    private RequestManager mGlideRequestManager;

    private ArrayList<String> magazineResUrls;
    private ArrayList<String> magazineHighPriorityResUrls;

    private int resourcePriority;
    private float initialDownloadsPercent;
    private String packageName;
    private int magazineIndex = 0;

    /**
     * Throttles progress broadcasts. After one is sent, the gateway stays closed for 200 ms,
     * except that reaching the total count always broadcasts.
     */
    private AtomicBoolean mGateway = new AtomicBoolean(true);
    private Handler mHandler = new Handler();

    /**
     * Reschedules itself every 20 s while free space stays above the limit. The first shortfall
     * cancels everything and ends the loop.
     */
    private Runnable mCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isStorageAvailableForDownload()) {
                setCancelAll();
            } else {
                mHandler.postDelayed(mCheckerRunnable, CHECK_STORAGE_DELAYED_MILLI);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    private MagazineResourceManager magazineResourceManager = MagazineResourceManager.getInstance();
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            LogUtils.e("onStartCommand intent is null");
        } else {
            mGlideRequestManager = Glide.with(JaltetixApplication.getContext(), 2);
            mGlideRequestManager.onDestroy();
            // will return ... for example: com.jaltetix
            packageName = getPackageName();
            magazineIndex = 0;

            if(!isStorageAvailableForDownload()) {
                setCancelAll();
            } else {
                // Clears checkers and gateway resets left from an earlier start, so repeated start
                // commands keep a single checker loop.
                mHandler.removeCallbacksAndMessages(null);
                downloadMagazineRes();
                mHandler.postDelayed(mCheckerRunnable, CHECK_STORAGE_DELAYED_MILLI);
            }
        }

        // With START_STICKY the system may recreate the service with a null intent, which the
        // first branch only logs.
        return START_STICKY;
    }

    boolean success = false;


    private boolean isStorageAvailableForDownload() {
        return getFilesDir().getFreeSpace() >= AVAILABLE_STORAGE_SIZE_BORDER;
    }

    private void setCancelAll() {
        mHandler.removeCallbacksAndMessages(null);
        mGlideRequestManager.onDestroy();

        // The -1 percent is at most the baseline, so the percent extra carries
        // initialDownloadsPercent. Receivers need the cancel flag to detect cancellation.
        Intent cancelIntent = getIntentForUpdatePercent("-1", -1);
        cancelIntent.putExtra(KEY_DOWNLOAD_MAGAZINE_IS_CANCELED, true);
        sendBroadcast(cancelIntent);
    }

    private void downloadMagazineRes() {
        LinkedList<MagazineMobileFull> magazineMobileFulls = magazineResourceManager.getWaitingList();

        if (!magazineMobileFulls.isEmpty()) {
            String magazineId = magazineMobileFulls.get(magazineIndex).getMagazine().getId();
            newMagazineId = magazineId;
            imageIndex = 0;
            resDownloadsCount = 0;

            MagazineResPaths magazineResPaths = new MagazineResPaths(magazineMobileFulls.get(0));
            magazineResUrls = magazineResPaths.loadMagazineResURLs();
            magazineHighPriorityResUrls = magazineResPaths.loadHighPriorityResUrls();
            // The denominator for all progress percentages counts both the high- and
            // normal-priority lists.
            magazineTotalResCount = magazineResUrls.size() + magazineHighPriorityResUrls.size();

            downloadHighPriorityRes(magazineId);

            // The baseline comes from resources already stored, clamped to 0..100. Broadcast
            // percentages never drop below it.
            initialDownloadsPercent = getMagazineDownloadsPercent(magazineMobileFulls.get(magazineIndex));
        }
        else {
            LogUtils.i("No pending magazines for download.");
        }
    }

    boolean stopped = false;

    private void downloadHighPriorityRes(String magazineId) {
        resourcePriority = RES_HIGH_PRIORITY;
        highPriorityResDownloadsCount = 0;

        for (int i = 0; i < magazineHighPriorityResUrls.size(); i++) {
            downloadImage(magazineHighPriorityResUrls.get(i), magazineId);
        }
    }

    private void downloadNormPriorityRes(String magazineId) {
        resourcePriority = RES_NORM_PRIORITY;
        highPriorityResDownloadsCount = 0;
        for (int i = 0; i < magazineResUrls.size(); i++) {
            downloadImage(magazineResUrls.get(i), magazineId);
        }
    }

    private void downloadImage(String resUrl, String magazineId) {
        GlideImage glideImage = new GlideImage(resUrl, magazineId);

        mGlideRequestManager
                .load(glideImage)
                .listener(requestListener)
                .skipMemoryCache(true)
                // Past Glide's own disk cache, so the resource always reaches the store.
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(-1, -1);

    }

    private RequestListener<? super GlideImage, GlideDrawable> requestListener =
            new RequestListener<GlideImage, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, GlideImage model, Target<GlideDrawable> target, boolean isFirstResource) {
                    String magazineID = model.getSubDir();
                    updateMagazineDownloadResources(model.getImageUrl(), magazineID);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, GlideImage model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    String magazineID = model.getSubDir();
                    updateMagazineDownloadResources(model.getImageUrl(), magazineID);
                    return false;
                }
            };

    private void updateMagazineDownloadResources(String url, String magazineID) {
        imageIndex++;
        resDownloadsCount++;

        notifyMagazineDownloadCount(magazineID);

        // Fires on the completion that makes imageIndex equal the total, e.g. the 10th of 10. It
        // drops the head of the waiting list and starts the next magazine.
        if (url.contains(newMagazineId) && imageIndex == magazineTotalResCount) {
            magazineResourceManager.removeWaitingMagazine();
            mGateway.set(true);
            notifyMagazineDownloadCount(magazineID);
            downloadMagazineRes();
            return;
        }

        if (resourcePriority == RES_HIGH_PRIORITY) {
            highPriorityResDownloadsCount++;
        }

        // Fires when the high-priority count reaches the list size, then queues all
        // normal-priority URLs.
        if (highPriorityResDownloadsCount == magazineHighPriorityResUrls.size()) {
            mGateway.set(true);
            notifyMagazineDownloadCount(magazineID);
            downloadNormPriorityRes(magazineID);
        }
    }

    private void notifyMagazineDownloadCount(String magazineId) {
        // For example, 30 of 120 resources gives 25.0.
        float percent = (resDownloadsCount / (float) magazineTotalResCount) * 100;

        if (mGateway.get() || resDownloadsCount == magazineTotalResCount) {
            // Progress for any magazine other than the current one is never broadcast.
            if (magazineId.equals(newMagazineId)) {
                mGateway.set(false);
                mHandler.postDelayed(()-> mGateway.set(true), 200);
                sendBroadcast(getIntentForUpdatePercent(magazineId, percent));
            }
        }
    }

    private Intent getIntentForUpdatePercent(String magazineId, float percent) {
        // The action is prefixed with the package name, e.g.
        // "com.jaltetix.UPDATE_MAGAZINE_STATE_ACTION".
        Intent myIntent = new Intent(packageName + ".UPDATE_MAGAZINE_STATE_ACTION");
        myIntent.putExtra("MAGAZINE_ID", magazineId);
        if (percent <= initialDownloadsPercent) {
            myIntent.putExtra("MAGAZINE_DOWNLOAD_PERCENT", initialDownloadsPercent);
        } else {
            myIntent.putExtra("MAGAZINE_DOWNLOAD_PERCENT", percent);
        }
        return myIntent;
    }

    private float getMagazineDownloadsPercent(MagazineMobileFull magazineMobileFull) {
        String magazineId = magazineMobileFull.getMagazine().getId();
        int downloadCounts = magazineResourceManager.getMagazineDownloadedResCount(magazineId);
        // For example, 50 stored of 200 total gives 25.0. The result is clamped because the stored
        // count may exceed the current total.
        float downloadsPercent = (downloadCounts / (float) magazineTotalResCount) * 100;

        if (downloadsPercent > 100) {
            downloadsPercent = 100;
        } else if (downloadsPercent < 0) {
            downloadsPercent = 0;
        }

        return downloadsPercent;
    }


    @Override
    public void onDestroy() {
        stopped = true;
        mHandler.removeCallbacksAndMessages(null);
        // Requests still running would report to this stopped service: they are cancelled.
        if (mGlideRequestManager != null) mGlideRequestManager.onDestroy();
    }
}
