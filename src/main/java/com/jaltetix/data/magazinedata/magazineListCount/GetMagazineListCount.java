package com.jaltetix.data.magazinedata.magazineListCount;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The {@code <GetMagazineList>} element of the GetMagazineListCount reply: how many issues a set
 * has.
 */
@Root(name = "GetMagazineList", strict = false)
public class GetMagazineListCount {

    @Element(name = "COUNT", required = false)
    private int mCount;

    public int getCount() {
        return mCount;
    }
}
