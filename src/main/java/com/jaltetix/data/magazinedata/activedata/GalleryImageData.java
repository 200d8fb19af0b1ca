/*
 * Binds one gallery picture through Simple XML and round-trips it through a Parcel, with the
 * location held as a nested Parcelable. Both constructors are package-private, so outside this
 * package instances come only from XML parsing or from CREATOR.
 */
package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One picture of a gallery ({@code <image>}): title, description and the file's location.
 */
@Root(name = "image", strict = false)
public class GalleryImageData implements Parcelable {

    public static final Parcelable.Creator<GalleryImageData> CREATOR = new Parcelable.Creator<GalleryImageData>() {
        @Override
        public GalleryImageData createFromParcel(Parcel in) {
            return new GalleryImageData(in);
        }

        @Override
        public GalleryImageData[] newArray(int size) {
            return new GalleryImageData[size];
        }
    };

    @Element(name = "title", required = false)
    private String mTitle;
    @Element(name = "description", required = false)
    private String mDescription;
    /**
     * The url child maps to an ActiveDataUrl object rather than a plain string.
     */
    @Element(name = "url", required = false)
    private ActiveDataUrl mActiveDataUrl;

    GalleryImageData() {
    }

    GalleryImageData(Parcel in) {
        mTitle = in.readString();
        mDescription = in.readString();
        // Title, description, then the URL, matching writeToParcel; a null URL written there comes
        // back as null.
        mActiveDataUrl = in.readParcelable(ActiveDataUrl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeParcelable(mActiveDataUrl, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public ActiveDataUrl getActiveDataUrl() {
        return mActiveDataUrl;
    }
}
