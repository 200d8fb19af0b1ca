/*
 * Holds the optional GetLoginSecStr child of the reply's Response element. Full_LoginSecStr
 * reaches the salt through getGetLoginSecStr, which returns null when that child is absent.
 */
package com.jaltetix.data.accountSettings.loginsecstr;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The {@code <Response>} element of the GetLoginSecStr reply.
 */
@Root(name = "Response", strict = false)
public class Response {

    @Element(name = "GetLoginSecStr", required = false)
    private GetLoginSecStr mGetLoginSecStr;

    public GetLoginSecStr getGetLoginSecStr() {
        return mGetLoginSecStr;
    }
}
