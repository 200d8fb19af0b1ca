package com.jaltetix.data.accountSettings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Reply of BINDGUESTACCOUNT: status 0 when the guest's purchases now belong to the logged-in user.
 */
@Root(name = "Envelope", strict = false)
public class BindGuestAccountResponse {

    /**
     * -1 when the reply carries no status, so a missing one never reads as bound.
     */
    @Path("Response")
    @Element(name = "Status", required = false)
    private int mStatus = -1;

    public int getStatus() {
        return mStatus;
    }
}
