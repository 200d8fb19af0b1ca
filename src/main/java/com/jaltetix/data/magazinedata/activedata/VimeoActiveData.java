package com.jaltetix.data.magazinedata.activedata;

import android.support.annotation.NonNull;

import org.simpleframework.xml.Root;

@Root(name = "vimeo", strict = false)
public final class VimeoActiveData extends ActiveDataParent {

    /**
     * Not bound from XML; stays null until setThumbnailURL is called.
     */
    private String mVimeoThumbnailURL;

    VimeoActiveData() {
        activeDataType = 13;
    }

    @Override
    public String getThumbnailURL() {
        return mVimeoThumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        mVimeoThumbnailURL = thumbnailURL;
    }

    /**
     * Delegates to getLink().
     */
    @NonNull
    public String getVimeoRequestURL() {
        return getLink();
    }

}
