/*
 * Maps an XML envelope holding a Response element onto objects with Simple XML, then exposes the
 * response status and its list of magazine entries. Every element is optional and strict is off,
 * so unknown tags are skipped and missing ones leave fields null or zero. The outer class adds
 * null checks over Response, and each Mag entry can also pass between Android components as a
 * Parcelable carrying its five strings.
 */
package com.jaltetix.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "envelope", strict = false)
public class MagazineSetList {

    @Element(name = "Response", required = false)
    private Response mResponse;

    public Response getResponse() {
        return mResponse;
    }

    /**
     * Gives 0 both when the Response element is absent and when it has no Status element, since an
     * unset int field stays 0.
     */
    public int getStatus() {
        return mResponse != null ? mResponse.getStatus() : 0;
    }

    /**
     * Null when there is no Response element or when Response has no GetMagazineSetListForMobile
     * list.
     */
    @Nullable
    public ArrayList<Response.Mag> getMagazineSetList() {
        return mResponse == null ? null : mResponse.getMagazineSetList();
    }

    @Root(strict = false)
    public static class Response {
        @Element(name = "Status", required = false)
        private int mStatus;

        public int getStatus() {
            return mStatus;
        }

        /**
         * Simple XML reads a wrapping GetMagazineSetListForMobile element whose children are
         * parsed as Mag entries; the getter below is package-private, so outside code goes through
         * the outer class.
         */
        @ElementList(name = "GetMagazineSetListForMobile", required = false)
        private ArrayList<Mag> mMagazineSetList;

        ArrayList<Mag> getMagazineSetList() {
            return mMagazineSetList;
        }

        @Root(name = "mag", strict = false)
        public static class Mag implements Parcelable {
            public static final Parcelable.Creator<Mag> CREATOR = new Parcelable.Creator<Mag>() {
                @Override
                public Mag createFromParcel(Parcel in) {
                    return new Mag(in);
                }

                @Override
                public Mag[] newArray(int size) {
                    return new Mag[size];
                }
            };

            @Element(name = "ID", required = false)
            private String mId;
            @Element(name = "title", required = false)
            private String mTitle;
            @Element(name = "description", required = false)
            private String mDescription;
            @Element(name = "cover", required = false)
            private String mCover;
            @Element(name = "small_cover", required = false)
            private String mSmallCover;

            /**
             * Simple XML builds entries through this no-argument constructor and then fills the
             * annotated fields.
             */
            public Mag() {

            }

            /**
             * Reads the strings in the order writeToParcel writes them: id, title, description,
             * cover, small cover; reordering either side shifts every later value into the wrong
             * field.
             */
            Mag(Parcel in) {
                mId = in.readString();
                mTitle = in.readString();
                mDescription = in.readString();
                mCover = in.readString();
                mSmallCover = in.readString();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mId);
                dest.writeString(mTitle);
                dest.writeString(mDescription);
                dest.writeString(mCover);
                dest.writeString(mSmallCover);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public String getId() {
                return mId;
            }

            public String getTitle() {
                return mTitle;
            }

            public String getDescription() {
                return mDescription;
            }

            public String getCover() {
                return mCover;
            }

            public String getSmallCover() {
                return mSmallCover;
            }
        }
    }
}
