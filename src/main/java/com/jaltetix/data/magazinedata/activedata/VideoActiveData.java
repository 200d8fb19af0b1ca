/*
 * Maps a "video" XML element, which may carry a url child, to a parcelable active-data item, and
 * builds its thumbnail and playback addresses from that url object. A parcel is read back as the
 * parent's fields and then the url object. getUID, getThumbnailURL and getParsedURL all read
 * activeDataUrl, so the url element must have been parsed, set or unparcelled before they are
 * called.
 */
package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.jaltetix.constants.ActiveDataType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "video", strict = false)
public class VideoActiveData extends ActiveDataParent implements Parcelable {

    /**
     * Null when the XML has no url child, since the element is optional; getUID and
     * getThumbnailURL then throw NullPointerException.
     */
    @Element(name = "url", required = false)
    private ActiveDataUrl activeDataUrl;

    /**
     * The XML constructor sets the type code; the parcel constructor reads it back with the
     * parent's fields.
     */
    VideoActiveData() {
        activeDataType = ActiveDataType.VIDEO;
    }

    VideoActiveData(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    public ActiveDataUrl getActiveDataUrl() {
        return activeDataUrl;
    }

    public void setActiveDataUrl(ActiveDataUrl activeDataUrl) {
        this.activeDataUrl = activeDataUrl;
    }

    public String getUID() {
        return activeDataUrl.getUID();
    }

    @NonNull
    @Override
    public String getThumbnailURL() {
        // Puts the url object's UID into a fixed service address, so a UID of "abc" gives
        // "...videoThumbnail.php?uID=abc&si=1".
        return "https://www.magazines.example/Frontend/WebService/videoThumbnail.php?uID="
                + getUID()
                + "&si=1";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields, then activeDataUrl; the parcel constructor reads them in this order.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(activeDataUrl, flags);
    }

    private void readFromParcel(Parcel in) {
        activeDataUrl = in.readParcelable(ActiveDataUrl.class.getClassLoader());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public VideoActiveData createFromParcel(Parcel in) {
            return new VideoActiveData(in);
        }

        @Override
        public VideoActiveData[] newArray(int size) {
            return new VideoActiveData[size];
        }
    };

    public  String getParsedURL(){
        // Passes this item's url object to the inherited getCorrectURL and returns its result.
        return getCorrectURL(activeDataUrl);
    }

}
