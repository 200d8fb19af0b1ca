package com.jaltetix.data.inapppurchase;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Reply of RESTOREPURCHASES: the text "1" when the store purchases were granted again.
 */
@Root(name = "Envelope", strict = false)
public class RestorePurchase {

    @Path("Response")
    @Element(name = "RESTOREPURCHASES", required = false)
    private String mRestorePurchase;

    public String getRestorePurchase() {
        return mRestorePurchase;
    }
}
