/*
 * Maps a Response element for Simple XML into an optional REGINAPPPURCHASEBULK child and a Status
 * code, with setters for building the object in code.
 */
package com.jaltetix.data.inapppurchase;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Response", strict = false)
public class Response_InAppPurchase {

    @Element(name = "REGINAPPPURCHASEBULK", required = false)
    private ReginAppPurchaseBulk reginAppPurchaseBulk;

    /**
     * Stays 0 when the Status element is missing.
     */
    @Element(name = "Status", required = false)
    private int status;

    public ReginAppPurchaseBulk getRegInAppPurchase() {
        return reginAppPurchaseBulk;
    }

    public void setRegInAppPurchaseBulk(ReginAppPurchaseBulk reginAppPurchaseBulk) {
        this.reginAppPurchaseBulk = reginAppPurchaseBulk;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
