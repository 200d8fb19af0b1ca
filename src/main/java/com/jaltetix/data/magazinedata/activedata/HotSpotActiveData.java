/*
 * A hotspot on a page with a shape string and an optional media url child, turned into a full link
 * through the parent's getCorrectURL. Its Parcel format appends the shape and the nested
 * ActiveDataUrl after the parent's fields.
 */
package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.constants.ActiveDataType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Hot Spot Active Data
 */
@Root(name = "hotspot", strict = false)
public class HotSpotActiveData extends ActiveDataParent {

    public static final Parcelable.Creator<HotSpotActiveData> CREATOR = new Parcelable.Creator<HotSpotActiveData>() {
        @Override
        public HotSpotActiveData createFromParcel(Parcel source) {
            return new HotSpotActiveData(source);
        }

        @Override
        public HotSpotActiveData[] newArray(int size) {
            return new HotSpotActiveData[size];
        }
    };

    @Element(name = "shape", required = false)
    private String shape;

    @Element(name = "url", required = false)
    private ActiveDataUrl mActiveDataUrl;

    /**
     * Simple XML builds hotspots through this constructor, which fixes the type as HOTSPOT; the
     * parcel constructor reads the type back instead.
     */
    HotSpotActiveData() {
        activeDataType = ActiveDataType.HOTSPOT;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public ActiveDataUrl getActiveDataUrl() {
        return mActiveDataUrl;
    }

    public void setActiveDataUrl(ActiveDataUrl value) {
        this.mActiveDataUrl = value;
    }

    private void readFromParcel(Parcel in) {

    }

    /**
     * Returns null when the hotspot has no url element.
     */
    public String getParsedURL() {
        return getCorrectURL(mActiveDataUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.shape);
        // writeParcelable stores the class name before the object, and the parcel constructor
        // resolves it with ActiveDataUrl's class loader; a null url is read back as null.
        dest.writeParcelable(this.mActiveDataUrl, flags);
    }

    protected HotSpotActiveData(Parcel in) {
        super(in);
        this.shape = in.readString();
        this.mActiveDataUrl = in.readParcelable(ActiveDataUrl.class.getClassLoader());
    }

}
