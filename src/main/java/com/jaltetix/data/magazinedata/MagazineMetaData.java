package com.jaltetix.data.magazinedata;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of GETMAGAZINEMETADATA: the issue a notification or link names, or a status code
 * (JCSIPConsts) saying why there is none.
 */
@Root(name = "Envelope", strict = false)
public class MagazineMetaData {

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

        @Element(name = "GETMAGAZINEMETADATA", required = false)
        private GetMagazineMetaData mGetMagazineMetaData;

        public GetMagazineMetaData getGetMagazineMetaData() {
            return mGetMagazineMetaData;
        }

        /**
         * The {@code <GETMAGAZINEMETADATA>} element: a numeric status and, when it is 0, the issue.
         */
        @Root(name = "GETMAGAZINEMETADATA", strict = false)
        public static class GetMagazineMetaData {

            @Element(name = "Status", required = false)
            private String mStatus;

            @Element(name = "magazine", required = false)
            private Magazine mMagazine;

            public String getStatus() {
                return mStatus;
            }

            public Magazine getMagazine() {
                return mMagazine;
            }
        }
    }
}
