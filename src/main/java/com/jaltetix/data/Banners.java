package com.jaltetix.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Reply of GETBANNERS: the address of the banner image shown above an issue list.
 */
@Root(name = "Envelope", strict = false)
public class Banners {

    @Path("Response/GETBANNERS")
    @Element(name = "URL", required = false)
    private String mBannerUrl;

    public String getBannerUrl() {
        return mBannerUrl;
    }
}
