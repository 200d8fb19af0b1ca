/*
 * Maps a "Response" XML element to a status code and the tabs listed under its GetIpadTabs
 * element. Status has a getter but no setter, so it is set only by parsing.
 */
package com.jaltetix.data.magazinedata.ipadtabs;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Response", strict = false)
public class Response_IpadTabs {

    /**
     * Status stays 0 when it is absent, and tabs stays null when GetIpadTabs is absent.
     */
    @Element(name = "Status", required = false)
    private int status;

    @ElementList(name = "GetIpadTabs", required = false)
    private ArrayList<TabWithMagazines> tabs;

    public int getStatus() {
        return status;
    }

    public ArrayList<TabWithMagazines> getTabs() {
        return tabs;
    }

    public void setTabs(ArrayList<TabWithMagazines> tabs) {
        this.tabs = tabs;
    }
}
