/*
 * Binds one subscription offer from XML through Simple XML and lets it travel in a Parcel. The
 * Parcel constructor reads id, product id, cycle and price in the same order writeToParcel writes
 * them, so the two must change together.
 */
package com.jaltetix.data.magazinedata;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One subscription offer of a magazine set ({@code <package>}): its id, store product id, cycle key
 * (e.g. "1year", see SubscriptionItem) and price. Parcelable, as issue screens pass the list on.
 */
@Root(name = "package", strict = false)
public class SubscriptionPackage implements Parcelable {

    public static final Parcelable.Creator<SubscriptionPackage> CREATOR = new Parcelable.Creator<SubscriptionPackage>() {
        @Override
        public SubscriptionPackage createFromParcel(Parcel in) {
            return new SubscriptionPackage(in);
        }

        @Override
        public SubscriptionPackage[] newArray(int size) {
            return new SubscriptionPackage[size];
        }
    };

    @Element(name = "ID", required = false)
    private String mId;
    @Element(name = "product_id", required = false)
    private String mProductId;
    @Element(name = "cycle", required = false)
    private String mCycle;
    /**
     * Parsed as a double; an absent price element leaves 0.0, which callers cannot tell apart from
     * a price of zero.
     */
    @Element(name = "price", required = false)
    private double mSubscriptionPrice;

    /**
     * Simple XML needs this no-argument constructor to build the object before setting the fields.
     */
    public SubscriptionPackage() {
    }

    protected SubscriptionPackage(Parcel in) {
        mId = in.readString();
        mProductId = in.readString();
        mCycle = in.readString();
        mSubscriptionPrice = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mProductId);
        dest.writeString(mCycle);
        dest.writeDouble(mSubscriptionPrice);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return mId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getCycle() {
        return mCycle;
    }

    public double getSubscriptionPrice() {
        return mSubscriptionPrice;
    }
}
