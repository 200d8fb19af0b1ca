/*
 * Maps a "Response" element that wraps one GETSUBSCRIPTIONS child. getSubscriptions returns null
 * when that child is absent, and strict=false lets unknown children be skipped.
 */
package com.jaltetix.data.magazinedata.subscriptiondata;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Response", strict = false)
public class Response {

    @Element(name = "GETSUBSCRIPTIONS", required = false)
    private GetSubscriptions subscriptions;

    public GetSubscriptions getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(GetSubscriptions subscriptions) {
        this.subscriptions = subscriptions;
    }
}
