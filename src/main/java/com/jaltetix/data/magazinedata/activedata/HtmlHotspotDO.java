/*
 * Carries an HTML hotspot's unit, width, height, content type and content string between Android
 * components as a Parcelable. It has no XML annotations, so callers fill it through setters, and
 * the parcel constructor reads the five values back in the order writeToParcel writes them.
 */
package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Data of an HTML hotspot.
 */
public class HtmlHotspotDO implements Parcelable {

    private String measureUnit;
    private int htmlWidth;
    private int htmlHeight;
    private String contentType;
    private String htmlString;

    /**
     * True only when contentType is exactly url, matched case-sensitively; a null or empty type
     * gives false.
     */
    public boolean isUrl() {
        return !TextUtils.isEmpty(contentType) && contentType.equals("url");
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public void setMeasureUnit(String measureUnit) {
        this.measureUnit = measureUnit;
    }

    public int getHtmlWidth() {
        return htmlWidth;
    }

    public void setHtmlWidth(int htmlWidth) {
        this.htmlWidth = htmlWidth;
    }

    public int getHtmlHeight() {
        return htmlHeight;
    }

    public void setHtmlHeight(int htmlHeight) {
        this.htmlHeight = htmlHeight;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getHtmlString() {
        return htmlString;
    }

    public void setHtmlString(String htmlString) {
        this.htmlString = htmlString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the parcel format; inserting a field in the middle needs the same
        // change in the parcel constructor, or every later value is misread.
        dest.writeString(this.measureUnit);
        dest.writeInt(this.htmlWidth);
        dest.writeInt(this.htmlHeight);
        dest.writeString(this.contentType);
        dest.writeString(this.htmlString);
    }

    /**
     * Leaves the strings null and the sizes 0 until the setters run.
     */
    public HtmlHotspotDO() {
    }

    protected HtmlHotspotDO(Parcel in) {
        this.measureUnit = in.readString();
        this.htmlWidth = in.readInt();
        this.htmlHeight = in.readInt();
        this.contentType = in.readString();
        this.htmlString = in.readString();
    }

    public static final Parcelable.Creator<HtmlHotspotDO> CREATOR = new Parcelable.Creator<HtmlHotspotDO>() {
        @Override
        public HtmlHotspotDO createFromParcel(Parcel source) {
            return new HtmlHotspotDO(source);
        }

        @Override
        public HtmlHotspotDO[] newArray(int size) {
            return new HtmlHotspotDO[size];
        }
    };
}
