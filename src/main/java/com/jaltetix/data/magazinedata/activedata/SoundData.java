package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.constants.ActiveDataType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A sound player on a page ({@code <sound_player>}, type 18): the MP3 file and, when known, its
 * artist and title. The player fills artist and title in from the file when the XML has none.
 */
@Root(name = "sound_player", strict = false)
public class SoundData extends ActiveDataParent {

    public static final Parcelable.Creator<SoundData> CREATOR = new Parcelable.Creator<SoundData>() {
        @Override
        public SoundData createFromParcel(Parcel in) {
            return new SoundData(in);
        }

        @Override
        public SoundData[] newArray(int size) {
            return new SoundData[size];
        }
    };

    @Element(name = "url", required = false)
    private ActiveDataUrl mActiveDataUrl;
    @Element(name = "artist", required = false)
    private String mArtist;
    @Element(name = "title", required = false)
    private String mTitle;

    SoundData() {
        activeDataType = ActiveDataType.SOUND;
    }

    /**
     * Parent fields first, then url, artist and title, as writeToParcel writes them.
     */
    SoundData(Parcel in) {
        super(in);
        mActiveDataUrl = in.readParcelable(ActiveDataUrl.class.getClassLoader());
        mArtist = in.readString();
        mTitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mActiveDataUrl, flags);
        dest.writeString(mArtist);
        dest.writeString(mTitle);
    }

    public ActiveDataUrl getActiveDataUrl() {
        return mActiveDataUrl;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
