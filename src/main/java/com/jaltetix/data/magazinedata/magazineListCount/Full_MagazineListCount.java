/*
 * Maps the outer "envelope" XML element, whose Response child holds the status and the magazine
 * list count. getResponse returns null if that child is absent.
 */
package com.jaltetix.data.magazinedata.magazineListCount;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "envelope", strict = false)
public class Full_MagazineListCount {

    @Element(name = "Response", required = false)
    private Response_MagazineListCount response;

    public Response_MagazineListCount getResponse() {
        return response;
    }

    public void setResponse(Response_MagazineListCount response) {
        this.response = response;
    }
}
