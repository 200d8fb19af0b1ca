/*
 * Binds one explore tab through Simple XML, from its id and title down to the list of issues
 * parsed as Magazine objects.
 */
package com.jaltetix.data.magazinedata.ipadtabs;

import com.jaltetix.data.magazinedata.Magazine;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One explore tab ({@code <tab>}): its id, title and the issues it shows.
 */
@Root(name = "tab", strict = false)
public class TabWithMagazines {

    @Element(name = "ID", required = false)
    private String mId;
    @Element(name = "title", required = false)
    private String mTitle;
    /**
     * The magazine entries sit inside a magazines wrapper, not inline; a tab without that wrapper
     * leaves the list null, not empty.
     */
    @ElementList(name = "magazines", entry = "magazine", required = false)
    private ArrayList<Magazine> mMagazines;

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public ArrayList<Magazine> getMagazines() {
        return mMagazines;
    }
}
