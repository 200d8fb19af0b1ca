/*
 * Describes a gallery on a page: shape, gallery id, time and mode strings plus the images parsed
 * from its image children. It extends the shared active-data fields, sets its type to GALLERY when
 * built by Simple XML, and carries everything through a Parcel after the parent's fields.
 */
package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.constants.ActiveDataType;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "gallery", strict = false)
public final class GalleryActiveData extends ActiveDataParent implements Parcelable {

    /**
     * Raw-typed creator returning GalleryActiveData; it runs the parcel constructor, so the type
     * is read back from the parcel rather than set.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public GalleryActiveData createFromParcel(Parcel in) {
            return new GalleryActiveData(in);
        }

        public GalleryActiveData[] newArray(int size) {
            return new GalleryActiveData[size];
        }
    };


    @Element(name = "shape", required = false)
    private String shape;
    @Element(name = "galleryID", required = false)
    private String galleryId;
    @Element(required = false)
    private String time;
    @Element(required = false)
    private String mode;
    /**
     * A one-entry union: each image child tag, placed directly in the gallery element with no
     * wrapper, becomes a GalleryImageData; the list stays null when there are none.
     */
    @ElementListUnion({
            @ElementList(entry = "image", inline = true, required = false, type = GalleryImageData.class)})
    private ArrayList<GalleryImageData> galleryImageData;

    /**
     * Simple XML uses this constructor, so the type is fixed before any fields are read from XML.
     */
    GalleryActiveData() {
        activeDataType = ActiveDataType.GALLERY;
    }

    /**
     * The parent reads its fields (the type among them) first, then readFromParcel the gallery
     * fields.
     */
    GalleryActiveData(Parcel in) {
        super(in);
        readFromParcel(in);
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public String getGalleryId() {
        return galleryId;
    }

    public void setGalleryId(String galleryId) {
        this.galleryId = galleryId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public ArrayList<GalleryImageData> getGalleryImageData() {

        return galleryImageData;
    }

    public void setGalleryImageData(ArrayList<GalleryImageData> galleryImageData) {
        this.galleryImageData = galleryImageData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is the parent's fields, then shape, galleryId, time, mode and images, and it must match
     * the parcel constructor. pageIndex is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(shape);
        dest.writeString(galleryId);
        dest.writeString(time);
        dest.writeString(mode);
        dest.writeTypedList(galleryImageData);
    }

    private void readFromParcel(Parcel in) {
        shape = in.readString();
        galleryId = in.readString();
        time = in.readString();
        mode = in.readString();
        // A fresh list is created before reading, so the images list is non-null after
        // unparcelling, and GalleryImageData.CREATOR rebuilds each entry.
        galleryImageData = new ArrayList<>();
        in.readTypedList(galleryImageData, GalleryImageData.CREATOR);
    }
}
