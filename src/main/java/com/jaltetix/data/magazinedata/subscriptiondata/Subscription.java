/*
 * Holds the set id of one subscription, read by Simple XML from a subscription element and carried
 * between Android components in a Parcel that holds just that one string.
 */
package com.jaltetix.data.magazinedata.subscriptiondata;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One subscription of the account ({@code <subscription>}): the magazine set it opens.
 */
@Root(name = "subscription", strict = false)
public class Subscription implements Parcelable {

    /**
     * Rebuilds a Subscription through the Parcel constructor, whose read order must match what
     * writeToParcel writes.
     */
    public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    /**
     * Optional, so a subscription element without set_ID still parses and leaves the id null.
     */
    @Element(name = "set_ID", required = false)
    private String mSetId;

    Subscription() {
    }

    Subscription(Parcel in) {
        // Reads the single string that writeToParcel wrote; a null id comes back as null.
        mSetId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSetId);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    public String getSetId() {
        return mSetId;
    }
}
