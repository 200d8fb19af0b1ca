package com.jaltetix.data.inapppurchase;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The {@code <REGINAPPPURCHASE>} element: status 0 when the purchase was registered.
 */
@Root(name = "REGINAPPPURCHASE", strict = false)
public class ReginAppPurchase {

    /**
     * -1 when the element carries no status, so a missing one never reads as registered.
     */
    @Element(name = "Status", required = false)
    private int mStatus = -1;

    public int getStatus() {
        return mStatus;
    }
}
