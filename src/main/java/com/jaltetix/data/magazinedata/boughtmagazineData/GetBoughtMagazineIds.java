/*
 * Maps a "GETBOUGHTMAGAZINES" XML element to a status code and a set of magazine IDs. Only the
 * status goes through a parcel: writeToParcel writes one int and readFromParcel reads one int. An
 * unparcelled object therefore holds a null ID set.
 */
package com.jaltetix.data.magazinedata.boughtmagazineData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "GETBOUGHTMAGAZINES", strict = false)
public class GetBoughtMagazineIds implements Parcelable {

    /**
     * Stays 0 when the Status element is absent, because the element is optional and int defaults
     * to 0.
     */
    @Element(name = "Status", required = false)
    private int status;

    /**
     * Null when magazine_IDs is absent. Because this is a Set, an ID repeated in the XML is kept
     * only once.
     */
    @ElementList(name = "magazine_IDs", required = false)
    private Set<String> boughtMagazineIds;

    GetBoughtMagazineIds() {

    }

    GetBoughtMagazineIds(Parcel in) {
        readFromParcel(in);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Set<String> getBoughtMagazineIds() {
        return boughtMagazineIds;
    }

    public void setBoughtMagazineIds(Set<String> boughtMagazineIds) {
        this.boughtMagazineIds = boughtMagazineIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
    }

    private void readFromParcel(Parcel in) {
        status = in.readInt();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public GetBoughtMagazineIds createFromParcel(Parcel in) {
            return new GetBoughtMagazineIds(in);
        }

        @Override
        public GetBoughtMagazineIds[] newArray(int size) {
            return new GetBoughtMagazineIds[size];
        }
    };
}
