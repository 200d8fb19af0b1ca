package com.jaltetix.data.accountSettings.loginsecstr;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply envelope of GetLoginSecStr: {@code Envelope/Response/GetLoginSecStr/SECSTR}, the salt the
 * login hashes the password with.
 */
@Root(name = "Envelope", strict = false)
public class Full_LoginSecStr {

    @Element(name = "Response", required = false)
    private Response mResponse;

    public Response getResponse() {
        return mResponse;
    }
}
