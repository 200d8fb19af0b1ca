/*
 * Binds the full issue reply through Simple XML and also carries it in a Parcel. Parsing fills the
 * status, the issue and the pages list; the Parcel constructor reads the same three values in the
 * order writeToParcel writes them, and each Page comes back through Page.CREATOR.
 */
package com.jaltetix.data.magazinedata.magazinemobilefull;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.Page;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Everything the reader needs of one issue ({@code <GetMagazineMobileFull>}): a status (0 = ok),
 * the issue and its pages. Also the root of the copy of an issue kept on the device
 * (JaltetixXmlWrapper), and Parcelable for the thumbnail grid's arguments.
 */
@Root(name = "GetMagazineMobileFull", strict = false)
public class MagazineMobileFull implements Parcelable {

    public static final Parcelable.Creator<MagazineMobileFull> CREATOR = new Parcelable.Creator<MagazineMobileFull>() {
        @Override
        public MagazineMobileFull createFromParcel(Parcel in) {
            return new MagazineMobileFull(in);
        }

        @Override
        public MagazineMobileFull[] newArray(int size) {
            return new MagazineMobileFull[size];
        }
    };

    /**
     * An absent Status element leaves 0, the same value as the ok status, so a reply missing it
     * reads as success.
     */
    @Element(name = "Status", required = false)
    private int mStatus;
    @Element(name = "magazine", required = false)
    private Magazine mMagazine;
    @ElementList(name = "pages", entry = "page", required = false)
    private ArrayList<Page> mPages;

    public MagazineMobileFull() {
    }

    protected MagazineMobileFull(Parcel in) {
        mStatus = in.readInt();
        mMagazine = in.readParcelable(Magazine.class.getClassLoader());
        // createTypedArrayList is the counterpart of writeTypedList below; a null list written
        // there reads back as null.
        mPages = in.createTypedArrayList(Page.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStatus);
        dest.writeParcelable(mMagazine, flags);
        dest.writeTypedList(mPages);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getStatus() {
        return mStatus;
    }

    public Magazine getMagazine() {
        return mMagazine;
    }

    /**
     * Only the issue can be replaced; status and pages stay as parsed or unparcelled.
     */
    public void setMagazine(Magazine magazine) {
        mMagazine = magazine;
    }

    /**
     * Returns the backing list itself, so a caller's changes show up in this object and in later
     * parcelling.
     */
    public List<Page> getPages() {
        return mPages;
    }
}
