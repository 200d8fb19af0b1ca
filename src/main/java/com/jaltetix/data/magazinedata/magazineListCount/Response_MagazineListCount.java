/*
 * Maps the "Response" element inside the envelope to a status code and the GetMagazineList child
 * that holds the list count.
 */
package com.jaltetix.data.magazinedata.magazineListCount;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Response", strict = false)
public class Response_MagazineListCount {

    /**
     * Both elements are optional, so status stays 0 and magazineListCount stays null when their
     * elements are absent.
     */
    @Element(name = "Status", required = false)
    private int status;

    @Element(name = "GetMagazineList", required = false)
    private GetMagazineListCount magazineListCount;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public GetMagazineListCount getMagazineListCount() {
        return magazineListCount;
    }

    public void setMagazineListCount(GetMagazineListCount magazineListCount) {
        this.magazineListCount = magazineListCount;
    }
}
