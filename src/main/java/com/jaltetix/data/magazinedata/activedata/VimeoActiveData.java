/*
 * Maps a "vimeo" XML element to an active-data item. Its request address is the parent's link, and
 * its thumbnail URL is not read from XML but supplied later through setThumbnailURL.
 */
package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.jaltetix.constants.ActiveDataType;

import org.simpleframework.xml.Root;

@Root(name = "vimeo", strict = false)
public final class VimeoActiveData extends ActiveDataParent {

    public static final Parcelable.Creator<VimeoActiveData> CREATOR = new Parcelable.Creator<VimeoActiveData>() {
        @Override
        public VimeoActiveData createFromParcel(Parcel in) {
            return new VimeoActiveData(in);
        }

        @Override
        public VimeoActiveData[] newArray(int size) {
            return new VimeoActiveData[size];
        }
    };

    /**
     * Neither parsed nor parcelled, so it is null on new and unparcelled objects until
     * setThumbnailURL is called.
     */
    private String mVimeoThumbnailURL;

    VimeoActiveData() {
        activeDataType = ActiveDataType.VIMEO;
    }

    /**
     * Only the parent's fields are parcelled; the thumbnail URL is looked up again.
     */
    VimeoActiveData(Parcel in) {
        super(in);
    }

    @Override
    public String getThumbnailURL() {
        return mVimeoThumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        mVimeoThumbnailURL = thumbnailURL;
    }

    @NonNull
    public String getVimeoRequestURL() {
        // Returns the inherited link as it stands.
        return getLink();
    }

}
