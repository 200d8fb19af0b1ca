package com.jaltetix.glide.models;

import android.content.Context;

import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;

import java.io.File;

/**
 * An image loaded through the app's Glide instances. Made with a magazine id, it is one of an
 * issue's resources kept for offline reading: the loaded file stays in
 * {@code files/resources/<magazineId>/} and is read from there afterwards. Kept on the device (the
 * library's covers), it stays in {@code files/general/}. Otherwise only Glide's caches hold it.
 */
public class GlideImage {

    private final String mImageUrl;
    private final String mSubDir;
    private final boolean mKeptOnDevice;

    public GlideImage(String url) {
        this(url, null, false);
    }

    /**
     * @param keptOnDevice true to keep the loaded file in the device's general image folder
     */
    public GlideImage(String url, boolean keptOnDevice) {
        this(url, null, keptOnDevice);
    }

    /**
     * @param magazineId the issue the resource belongs to; its file is kept in that folder
     */
    public GlideImage(String url, String magazineId) {
        this(url, magazineId, magazineId != null);
    }

    private GlideImage(String url, String subDir, boolean keptOnDevice) {
        mImageUrl = url;
        mSubDir = subDir;
        mKeptOnDevice = keptOnDevice;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * The magazine id of an issue's resource, or null.
     */
    public String getSubDir() {
        return mSubDir;
    }

    /**
     * The folder the loaded file is kept in, or null when it isn't kept on the device.
     */
    public File getStoreDir(Context context) {
        if (mSubDir != null) {
            return MagazineResourceManager.getInstance().getMagazineResDir(mSubDir);
        }
        if (mKeptOnDevice) {
            return new File(context.getFilesDir(), JaltetixConsts.PATH_IMAGES_GENERAL);
        }
        return null;
    }
}
