/*
 * Lets Simple XML walk Envelope, then Response, down to the MagazineMobileFull that holds the
 * issue and its pages.
 */
package com.jaltetix.data.magazinedata.magazinemobilefull;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply envelope of GetMagazineMobileFull: {@code Envelope/Response/GetMagazineMobileFull}.
 */
@Root(name = "Envelope", strict = false)
public class Full_MagazineMobileFull {

    @Element(name = "Response", required = false)
    private Response mResponse;

    public Response getResponse() {
        return mResponse;
    }

    /**
     * The {@code <Response>} element holding the issue.
     */
    @Root(name = "Response", strict = false)
    public static class Response {

        /**
         * Optional, so a reply without this element yields null here; check it before reading
         * status or pages.
         */
        @Element(name = "GetMagazineMobileFull", required = false)
        private MagazineMobileFull mMagazineMobileFull;

        public MagazineMobileFull getMagazineMobileFull() {
            return mMagazineMobileFull;
        }
    }
}
