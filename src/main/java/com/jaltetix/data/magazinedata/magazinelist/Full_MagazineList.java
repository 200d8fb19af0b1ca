package com.jaltetix.data.magazinedata.magazinelist;

import com.jaltetix.data.magazinedata.Magazine;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Reply envelope of every GetMagazineList call (featured, issues of a set, category, library,
 * search): {@code Envelope/Response/{Status, GetMagazineList}}. Status 2201 means no magazine.
 */
@Root(name = "Envelope", strict = false)
public class Full_MagazineList {

    @Element(name = "Response", required = false)
    private Response mResponse;

    public Response getResponse() {
        return mResponse;
    }

    /**
     * The {@code <Response>} element: status and the issues, each a {@code <magazine>}.
     */
    @Root(name = "Response", strict = false)
    public static class Response {

        @Element(name = "Status", required = false)
        private int mStatus;

        @ElementList(name = "GetMagazineList", entry = "magazine", required = false)
        private ArrayList<Magazine> mMagazineList;

        public int getStatus() {
            return mStatus;
        }

        /**
         * A mutable list; null when the reply has no GetMagazineList element.
         */
        public ArrayList<Magazine> getMagazineList() {
            return mMagazineList;
        }
    }
}
