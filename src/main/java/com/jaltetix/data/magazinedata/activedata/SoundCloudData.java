package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.constants.ActiveDataType;

import org.simpleframework.xml.Root;

/**
 * A SoundCloud player on a page ({@code <sound_cloud>}, type 17). The link holds the track's page
 * URL; title, artist and stream URL are not in the XML: the player resolves them once and keeps
 * them here.
 */
@Root(name = "sound_cloud", strict = false)
public class SoundCloudData extends ActiveDataParent {

    public static final Parcelable.Creator<SoundCloudData> CREATOR = new Parcelable.Creator<SoundCloudData>() {
        @Override
        public SoundCloudData createFromParcel(Parcel in) {
            return new SoundCloudData(in);
        }

        @Override
        public SoundCloudData[] newArray(int size) {
            return new SoundCloudData[size];
        }
    };

    private String mTitle;
    private String mArtist;
    private String mStreamUrl;

    SoundCloudData() {
        activeDataType = ActiveDataType.SOUNDCLOUD;
    }

    /**
     * Parent fields first, then title, artist and stream URL, as writeToParcel writes them.
     */
    SoundCloudData(Parcel in) {
        super(in);
        mTitle = in.readString();
        mArtist = in.readString();
        mStreamUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mTitle);
        dest.writeString(mArtist);
        dest.writeString(mStreamUrl);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getStreamUrl() {
        return mStreamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        mStreamUrl = streamUrl;
    }
}
