/*
 * Maps a "GETSUBSCRIPTIONS" XML element to a status code and a list of subscriptions, and carries
 * both through a parcel. writeToParcel writes the list and then the status, and readFromParcel
 * reads them back in that order. If either side were reordered, the list data would be read as the
 * status. Subscription items are restored with Subscription's class loader.
 */
package com.jaltetix.data.magazinedata.subscriptiondata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "GETSUBSCRIPTIONS", strict = false)
public class GetSubscriptions implements Parcelable {

    @Element(name = "Status", required = false)
    private int status;

    /**
     * Null when the subscriptions element is absent from the XML; readFromParcel always fills a
     * new list instead.
     */
    @ElementList(name = "subscriptions", required = false)
    private ArrayList<Subscription> subScriptions;

    GetSubscriptions() {

    }

    GetSubscriptions(Parcel in) {
        readFromParcel(in);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ArrayList<Subscription> getSubScriptions() {
        return subScriptions;
    }

    public void setSubScriptions(ArrayList<Subscription> subScriptions) {
        this.subScriptions = subScriptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list goes first because readFromParcel reads it before the status int.
        dest.writeList(this.subScriptions);
        dest.writeInt(this.status);
    }

    private void readFromParcel(Parcel in) {
        // read back in the same format writeList produced
        subScriptions = new ArrayList<Subscription>();
        in.readList(subScriptions, Subscription.class.getClassLoader());
        status = in.readInt();
    }


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public GetSubscriptions createFromParcel(Parcel in) {
            return new GetSubscriptions(in);
        }

        @Override
        public GetSubscriptions[] newArray(int size) {
            return new GetSubscriptions[size];
        }
    };
}
