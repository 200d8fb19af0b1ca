package com.jaltetix.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.glide.utils.Glide;
import com.jaltetix.interfaces.OnRemoveMagazineListener;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;
import com.jaltetix.qozix.os.AsyncTask;
import com.jaltetix.service.MagazineResDownloadService;
import com.jaltetix.utils.LogUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Removes an issue kept on this device: stops its resource download when it is the one in
 * progress, deletes its stored XML and resources, drops it from the download queue and from the
 * on-device ids, then tells the listener with the row position it was given.
 */
public class RemoveMagazineTask extends AsyncTask<Void, Void, Void> {

    private static final long STOP_DOWNLOAD_TIMEOUT_SECONDS = 5;

    private final Context mContext;
    private final Magazine mMagazine;
    private final boolean mInProgress;
    private final int mPosition;
    private OnRemoveMagazineListener mListener;

    public RemoveMagazineTask(Context context, Magazine magazine, String inProgressMagazineId, int position) {
        mContext = context.getApplicationContext();
        mMagazine = magazine;
        mInProgress = magazine.getId().equals(inProgressMagazineId);
        mPosition = position;
    }

    public RemoveMagazineTask addRemoveMagazineListener(OnRemoveMagazineListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (mInProgress) {
            // The download's requests are cancelled on the main thread before its files go.
            final CountDownLatch stopped = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                Glide.with(mContext, 2).onDestroy();
                stopped.countDown();
            });
            try {
                stopped.await(STOP_DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LogUtils.e("Interrupted while stopping the download of " + mMagazine.getId());
                Thread.currentThread().interrupt();
            }
        }
        MagazineResourceManager.getInstance().removeMagazine(mMagazine.getId());
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        MagazineResInfo.getInstance().getOnThisDeviceIds().remove(mMagazine.getId());
        if (mInProgress) {
            // The download service goes on with the next waiting issue, or ends.
            Intent serviceIntent = new Intent(mContext, MagazineResDownloadService.class);
            if (MagazineResourceManager.getInstance().getWaitingList().isEmpty()) {
                mContext.stopService(serviceIntent);
            } else {
                mContext.startService(serviceIntent);
            }
        }
        if (mListener != null) {
            mListener.onMagazineResRemoveComplete(mMagazine.getId(), mPosition);
        }
    }
}
