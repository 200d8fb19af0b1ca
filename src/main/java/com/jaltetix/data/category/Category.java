/*
 * A sub-category that Simple XML fills from three optional string elements and that can also
 * travel in a Parcel. The public no-argument constructor serves the XML side. The Parcel
 * constructor and writeToParcel copy the same three strings, and TopCategory rebuilds lists of
 * them through CREATOR. setId is the only mutator.
 */
package com.jaltetix.data.category;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A sub-category ({@code <category>}): id, key (used in its image address) and display name.
 */
@Root(name = "category", strict = false)
public class Category implements Parcelable {

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Element(name = "ID", required = false)
    private String mId;
    @Element(name = "key", required = false)
    private String mKey;
    @Element(name = "name", required = false)
    private String mName;

    public Category() {
    }

    /**
     * Reads id, key and name in the order writeToParcel writes them; changing one order without
     * the other swaps the values between fields.
     */
    Category(Parcel in) {
        mId = in.readString();
        mKey = in.readString();
        mName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mKey);
        dest.writeString(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return mId;
    }

    /**
     * The only setter, so after parsing only the id can be replaced; key and name stay as read.
     */
    public void setId(String id) {
        mId = id;
    }

    public String getKey() {
        return mKey;
    }

    public String getName() {
        return mName;
    }
}
