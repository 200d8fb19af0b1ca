package com.jaltetix.data.magazinedata.activedata.plugins;

import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Binds an <fbShare> element; all three children are optional, so any getter may return null.
 */
@Root(name = "fbShare", strict = false)
public final class FbSharePluginData extends ActiveDataParent {

    @Element(name = "ID", required = false)
    private String mID;

    @Element(name = "pID", required = false)
    private String mPID;

    @Element(name = "plugin_data", required = false)
    private String mPluginData;

    /**
     * Package-private; Simple XML creates instances through reflection.
     */
    FbSharePluginData() {
        activeDataType = 16;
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
