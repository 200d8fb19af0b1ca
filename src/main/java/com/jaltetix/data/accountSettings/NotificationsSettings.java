package com.jaltetix.data.accountSettings;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Reply of SETNOTIFICATIONSETTINGS: status 0 when the server kept the settings.
 */
@Root(name = "Envelope", strict = false)
public class NotificationsSettings {

    @Path("Response")
    @Element(name = "Status", required = false)
    private int mStatus = -1;

    public int getStatus() {
        return mStatus;
    }
}
