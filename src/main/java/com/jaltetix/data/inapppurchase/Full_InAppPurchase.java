package com.jaltetix.data.inapppurchase;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply envelope of REGINAPPPURCHASEBULK, the registration of store purchases with the publisher.
 */
@Root(name = "Envelope", strict = false)
public class Full_InAppPurchase {

    @Element(name = "Response", required = false)
    private Response_InAppPurchase mResponse;

    public Response_InAppPurchase getResponse() {
        return mResponse;
    }
}
