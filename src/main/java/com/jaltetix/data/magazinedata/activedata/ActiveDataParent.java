/*
 * Base type for a page's active elements, holding a type code, page index, link, mask and matrix
 * that Simple XML fills from child elements. Subclasses set the type in their constructors, and
 * the Parcel format writes mask, matrix, link and type in that order so subclasses can append
 * their own fields after calling super. getCorrectURL builds a media URL from an ActiveDataUrl for
 * subclasses that hold one.
 */
package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ActiveDataParent implements Parcelable {

    /**
     * Rebuilds only the shared fields as a plain ActiveDataParent; subclasses need their own
     * CREATOR to come back as their own type.
     */
    public static final Parcelable.Creator<ActiveDataParent> CREATOR = new
            Parcelable.Creator<ActiveDataParent>() {
                @Override
                public ActiveDataParent createFromParcel(Parcel in) {
                    return new ActiveDataParent(in);
                }

                @Override
                public ActiveDataParent[] newArray(int size) {
                    return new ActiveDataParent[size];
                }
            };
    /**
     * Kind of active data; set by subclasses.
     */
    @Element(required = false)
    protected int activeDataType;
    /**
     * Not part of the Parcel format, so it reads as 0 on any object rebuilt from a parcel.
     */
    @Element(required = false)
    private int pageIndex;
    @Element(name = "link", required = false)
    private String link;
    @Element(name = "mask", required = false)
    public String mask;
    @Element(name = "matrix", required = false)
    private String matrix;

    protected ActiveDataParent() {

    }

    protected ActiveDataParent(Parcel in) {
        readFromParcel(in);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getLink() {

        return link;
    }


    public void setLink(String link) {
        this.link = link;
    }

    public String getMatrix() {
        return matrix;
    }

    public void setMatrix(String matrix) {
        this.matrix = matrix;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public int getActiveDataType() {
        return activeDataType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mask);
        dest.writeString(matrix);
        dest.writeString(link);
        dest.writeInt(activeDataType);
    }

    private void readFromParcel(Parcel in) {
        mask = in.readString();
        matrix = in.readString();
        link = in.readString();
        activeDataType = in.readInt();
    }

    @Nullable
    public String getThumbnailURL() {
        return null;
    }

    @Nullable
    String getCorrectURL(ActiveDataUrl activeDataUrl) {
        String correctUrl = null;
        if (activeDataUrl != null) {
            String UID = activeDataUrl.getUID();
            String serverUrl = activeDataUrl.getServerUrl();
            String mappedFileType = activeDataUrl.getMappedFileType();
            String fileType = activeDataUrl.getFileType();
            // The FLV and F4V check ignores case, and the mapped folder name was already read from
            // the original type above.
            if (fileType.equalsIgnoreCase("FLV") || fileType.equalsIgnoreCase("F4V")) {
                fileType = "MP4";
            }
            // For example, server URL base/, file type FLV, mapped type video and UID abcdef12
            // give base/video/abc/def/abcdef12.MP4; the UID needs at least six characters for its
            // two three-character folder segments.
            correctUrl = serverUrl + mappedFileType + "/" + UID.substring(0, 3) + "/" + UID.substring(3, 6) + "/" + UID + "." + fileType;
        }
        return correctUrl;
    }

}
