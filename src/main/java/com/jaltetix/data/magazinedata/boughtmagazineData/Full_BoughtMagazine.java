/*
 * Gives Simple XML the outer shape of the bought-issues reply, so parsing walks Envelope, then
 * Response, then GETBOUGHTMAGAZINES into GetBoughtMagazineIds. Every level is optional, so callers
 * must null-check each getter before using the ids.
 */
package com.jaltetix.data.magazinedata.boughtmagazineData;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply envelope of GetBoughtMagazines: {@code Envelope/Response/GETBOUGHTMAGAZINES}.
 */
@Root(name = "Envelope", strict = false)
public class Full_BoughtMagazine {

    @Element(name = "Response", required = false)
    private Response mResponse;

    public Response getResponse() {
        return mResponse;
    }

    /**
     * The {@code <Response>} element holding the bought ids.
     */
    @Root(name = "Response", strict = false)
    public static class Response {

        @Element(name = "GETBOUGHTMAGAZINES", required = false)
        private GetBoughtMagazineIds mBoughtMagazineIds;

        public GetBoughtMagazineIds getBoughtMagazineIds() {
            return mBoughtMagazineIds;
        }
    }
}
