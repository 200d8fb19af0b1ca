package com.jaltetix.data.category;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Reply envelope of GetTypesWithTranslatedCategories: the publication types, each with its
 * category tree and category image addresses.
 */
@Root(name = "Envelope", strict = false)
public class Full_TypesCategories {

    @Element(name = "Response", required = false)
    private Response mResponse;

    public Response getResponse() {
        return mResponse;
    }

    /**
     * The {@code <Response>} element: the types, each a {@code <type>}.
     */
    @Root(name = "Response", strict = false)
    public static class Response {

        @ElementList(name = "GetTypesWithTranslatedCategories", entry = "type", required = false)
        private ArrayList<TypesWithCategory> mTypeWithCategories;

        public ArrayList<TypesWithCategory> getTypeWithCategories() {
            return mTypeWithCategories;
        }
    }
}
