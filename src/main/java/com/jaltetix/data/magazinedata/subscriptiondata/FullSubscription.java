/*
 * Maps the outer Envelope and Response of the subscriptions reply for Simple XML; Response is
 * optional, so getResponse() may return null.
 */
package com.jaltetix.data.magazinedata.subscriptiondata;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply envelope of GetSubscriptions: {@code Envelope/Response/GETSUBSCRIPTIONS}.
 */
@Root(name = "Envelope", strict = false)
public class FullSubscription {

    @Element(name = "Response", required = false)
    private Response mResponse;

    public Response getResponse() {
        return mResponse;
    }
}
