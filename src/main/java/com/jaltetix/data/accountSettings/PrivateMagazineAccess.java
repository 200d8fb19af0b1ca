/*
 * Maps the password-check reply as a chain of optional elements: Envelope, Response,
 * CHECKMAGAZINEPASSWORD, then ACCESS. Every level uses required = false, so a caller must
 * null-check getResponse and getCheckMagazinePassword before reading getAccess.
 */
package com.jaltetix.data.accountSettings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of CHECKMAGAZINEPASSWORD: access "1" when the password opens the issue.
 */
@Root(name = "Envelope", strict = false)
public class PrivateMagazineAccess {

    @Element(name = "Response", required = false)
    private Response mResponse;

    public Response getResponse() {
        return mResponse;
    }

    /**
     * The {@code <Response>} element.
     */
    @Root(name = "Response", strict = false)
    public static class Response {

        @Element(name = "CHECKMAGAZINEPASSWORD", required = false)
        private CheckMagazinePassword mCheckMagazinePassword;

        public CheckMagazinePassword getCheckMagazinePassword() {
            return mCheckMagazinePassword;
        }
    }

    /**
     * The {@code <CHECKMAGAZINEPASSWORD>} element.
     */
    @Root(name = "CHECKMAGAZINEPASSWORD", strict = false)
    public static class CheckMagazinePassword {

        /**
         * Kept as raw text, so a missing element gives null rather than a default value.
         */
        @Element(name = "ACCESS", required = false)
        private String mAccess;

        public String getAccess() {
            return mAccess;
        }
    }
}
