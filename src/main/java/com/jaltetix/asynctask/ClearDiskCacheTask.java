package com.jaltetix.asynctask;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.glide.utils.Glide;
import com.jaltetix.qozix.os.AsyncTask;

/**
 * Empties the disk cache of the catalogue images (covers and thumbnails, Glide instance 1) in the
 * background. Issues kept on this device are stored apart and stay.
 */
public class ClearDiskCacheTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        Glide.get(JaltetixApplication.getContext(), 1).clearDiskCache();
        return null;
    }
}
