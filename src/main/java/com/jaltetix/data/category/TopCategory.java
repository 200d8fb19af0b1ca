/*
 * A top category parsed from XML, with its id, key, name and an optional list of Category
 * children. It is Parcelable so the whole tree can go into an Intent. The Parcel constructor and
 * writeToParcel move the three strings and then the child list in one order. Each child is written
 * through its own writeToParcel and rebuilt through Category.CREATOR.
 */
package com.jaltetix.data.category;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A top category ({@code <top_category>}) with its sub-categories. Parcelable, as the category
 * pager receives it in its Intent.
 */
@Root(name = "top_category", strict = false)
public class TopCategory implements Parcelable {

    public static final Parcelable.Creator<TopCategory> CREATOR = new Parcelable.Creator<TopCategory>() {
        @Override
        public TopCategory createFromParcel(Parcel in) {
            return new TopCategory(in);
        }

        @Override
        public TopCategory[] newArray(int size) {
            return new TopCategory[size];
        }
    };

    @Element(name = "ID", required = false)
    private String mId;
    @Element(name = "key", required = false)
    private String mKey;
    @Element(name = "name", required = false)
    private String mName;
    @ElementList(name = "categories", entry = "category", required = false)
    private ArrayList<Category> mCategories;

    TopCategory() {
    }

    TopCategory(Parcel in) {
        mId = in.readString();
        mKey = in.readString();
        mName = in.readString();
        // createTypedArrayList returns null when writeTypedList was given null, so a top category
        // without a categories element still has null children after the trip.
        mCategories = in.createTypedArrayList(Category.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mKey);
        dest.writeString(mName);
        // Must stay last to match the read order above; each Category writes its own three strings
        // here.
        dest.writeTypedList(mCategories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return mId;
    }

    public String getKey() {
        return mKey;
    }

    public String getName() {
        return mName;
    }

    /**
     * A mutable list; null when the element has no categories list.
     */
    public ArrayList<Category> getCategories() {
        return mCategories;
    }
}
