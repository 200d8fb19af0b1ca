/*
 * Maps an "fbShare" XML element to an active-data item with three optional strings: ID, pID and
 * plugin_data. These strings follow the parent's fields through a parcel. A Parcel is read back by
 * position, so writeToParcel and the parcel constructor must keep the same field order.
 */
package com.jaltetix.data.magazinedata.activedata.plugins;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.constants.ActiveDataType;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "fbShare", strict = false)
public final class FbSharePluginData extends ActiveDataParent {

    public static final Parcelable.Creator<FbSharePluginData> CREATOR = new Parcelable.Creator<FbSharePluginData>() {
        @Override
        public FbSharePluginData createFromParcel(Parcel in) {
            return new FbSharePluginData(in);
        }

        @Override
        public FbSharePluginData[] newArray(int size) {
            return new FbSharePluginData[size];
        }
    };

    /**
     * Each of these three strings stays null if its element is absent; writeString and readString
     * carry null through the parcel.
     */
    @Element(name = "ID", required = false)
    private String mID;

    @Element(name = "pID", required = false)
    private String mPID;

    @Element(name = "plugin_data", required = false)
    private String mPluginData;

    FbSharePluginData() {
        activeDataType = ActiveDataType.FACEBOOK_SHARE_PLUGIN;
    }

    /**
     * Parent fields first, then ID, pID and plugin data, as writeToParcel writes them.
     */
    FbSharePluginData(Parcel in) {
        super(in);
        mID = in.readString();
        mPID = in.readString();
        mPluginData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's data goes first because the constructor calls super(in) before it reads
        // these strings. A new field must be added at the same position in both methods.
        super.writeToParcel(dest, flags);
        dest.writeString(mID);
        dest.writeString(mPID);
        dest.writeString(mPluginData);
    }

    public String getPID() {
        return mPID;
    }

    public void setPID(String PID) {
        mPID = PID;
    }

    public String getPluginData() {
        return mPluginData;
    }

    public void setPluginData(String pluginData) {
        mPluginData = pluginData;
    }

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        mID = ID;
    }
}
