package com.jaltetix.data.magazinedata.ipadtabs;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply envelope of GETIPADTABS, the explore tabs: {@code Envelope/Response}.
 */
@Root(name = "Envelope", strict = false)
public class Full_IpadTabs {

    @Element(name = "Response", required = false)
    private Response_IpadTabs mResponse;

    public Response_IpadTabs getResponse() {
        return mResponse;
    }
}
