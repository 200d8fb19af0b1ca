/*
 * Binds one page element through Simple XML and carries it between Android components as a
 * Parcelable. The Parcel constructor reads two strings, three ints and then the active data in
 * exactly the order writeToParcel writes them, so changing one side alone shifts every later
 * field.
 */
package com.jaltetix.data.magazinedata;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.data.magazinedata.activedata.ActiveData;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One page of an issue ({@code <page>}): image types of the two detail levels, its size, the width
 * of the zoom level and the active data (hotspots and media) placed on it.
 */
@Root(name = "page", strict = false)
public class Page implements Parcelable {

    /**
     * Android finds this static field by name when unparcelling, and MagazineMobileFull passes it
     * to createTypedArrayList to rebuild its page list.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

    @Element(name = "l1_type", required = false)
    private String mL1Type;
    @Element(name = "l2_type", required = false)
    private String mL2Type;
    /**
     * With required set to false, an absent width, height or l2_width element leaves the int at 0,
     * so a missing size cannot be told apart from zero.
     */
    @Element(name = "width", required = false)
    private int mWidth;
    @Element(name = "height", required = false)
    private int mHeight;
    @Element(name = "l2_width", required = false)
    private int mL2Width;
    @Element(name = "active_data", required = false)
    private ActiveData mActiveData;

    /**
     * Simple XML builds the object through this no-argument constructor before filling the
     * annotated fields.
     */
    public Page() {
    }

    protected Page(Parcel in) {
        mL1Type = in.readString();
        mL2Type = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mL2Width = in.readInt();
        // The ActiveData class loader lets the nested object's CREATOR be found; a null written by
        // writeToParcel reads back as null.
        mActiveData = in.readParcelable(ActiveData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mL1Type);
        dest.writeString(mL2Type);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mL2Width);
        dest.writeParcelable(mActiveData, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getL1Type() {
        return mL1Type;
    }

    public String getL2Type() {
        return mL2Type;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getL2Width() {
        return mL2Width;
    }

    public ActiveData getActiveData() {
        return mActiveData;
    }
}
