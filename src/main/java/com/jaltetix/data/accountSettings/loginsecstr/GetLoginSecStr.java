/*
 * Maps the SECSTR child of the GetLoginSecStr element into a single string. The element is
 * optional, so getSecstr returns null when the server omits it.
 */
package com.jaltetix.data.accountSettings.loginsecstr;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The {@code <GetLoginSecStr>} element: the login salt.
 */
@Root(name = "GetLoginSecStr", strict = false)
public class GetLoginSecStr {

    @Element(name = "SECSTR", required = false)
    private String mSecstr;

    public String getSecstr() {
        return mSecstr;
    }
}
