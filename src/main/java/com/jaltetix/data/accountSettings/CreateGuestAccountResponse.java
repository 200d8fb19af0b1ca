package com.jaltetix.data.accountSettings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Reply of CREATEGUESTACCOUNT: the id of the new guest account.
 */
@Root(name = "Envelope", strict = false)
public class CreateGuestAccountResponse {

    @Path("Response/CREATEGUESTACCOUNT")
    @Element(name = "ACCOUNT_ID", required = false)
    private String mAccountId;

    public String getAccountID() {
        return mAccountId;
    }
}
