/*
 * Wraps one optional REGINAPPPURCHASE element for Simple XML; unknown child tags are ignored, and
 * the field stays null when the element is absent.
 */
package com.jaltetix.data.inapppurchase;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "REGINAPPPURCHASEBULK", strict = false)
public class ReginAppPurchaseBulk {

    @Element(name = "REGINAPPPURCHASE", required = false)
    private ReginAppPurchase mReginAppPurchase;

    public ReginAppPurchase getRegInAppPurchase() {
        return mReginAppPurchase;
    }

    public void setReginAppPurchase(ReginAppPurchase reginAppPurchase) {
        mReginAppPurchase = reginAppPurchase;
    }
}
