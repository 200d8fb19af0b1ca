/*
 * Maps a "youtube" XML element to an active-data item whose thumbnail comes from a fixed service
 * address with the parent's link as a query value. Apart from setting the type code it adds no
 * fields, so all its parcel data is the parent's.
 */
package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.jaltetix.constants.ActiveDataType;

import org.simpleframework.xml.Root;

@Root(name = "youtube", strict = false)
public class YoutubeActiveData extends ActiveDataParent {

    public static final Parcelable.Creator<YoutubeActiveData> CREATOR = new Parcelable.Creator<YoutubeActiveData>() {
        @Override
        public YoutubeActiveData createFromParcel(Parcel in) {
            return new YoutubeActiveData(in);
        }

        @Override
        public YoutubeActiveData[] newArray(int size) {
            return new YoutubeActiveData[size];
        }
    };


    YoutubeActiveData() {
        activeDataType = ActiveDataType.YOUTUBE;
    }

    /**
     * Only the parent's fields are parcelled; they hold the type and the link.
     */
    YoutubeActiveData(Parcel in) {
        super(in);
    }

    @NonNull
    @Override
    public String getThumbnailURL() {
        // Appends the link as it stands, so a link "L" gives "...getYoutubeThumbnail.php?f=L".
        return "https://www.magazines.example/Frontend/WebService/getYoutubeThumbnail.php?f=" + getLink();
    }


}
