package com.jaltetix.dataparser;

import android.text.TextUtils;

import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.utils.LogUtils;

import java.io.StringWriter;

import org.simpleframework.xml.core.Persister;

/**
 * The copy of an issue kept on the device: writes a {@link MagazineMobileFull} as XML and reads it
 * back, in the same element names as the server's GetMagazineMobileFull reply.
 */
public final class JaltetixXmlWrapper {

    private JaltetixXmlWrapper() {
    }

    /**
     * The issue as XML, its root a {@code <GetMagazineMobileFull>}; null when it can't be written.
     */
    public static String toXml(MagazineMobileFull magazineMobileFull) {
        try {
            StringWriter writer = new StringWriter();
            new Persister().write(magazineMobileFull, writer);
            return writer.toString();
        } catch (Exception e) {
            LogUtils.e("Issue XML not written: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads a stored issue back from the XML toXml wrote. Null when the text is empty or not an
     * issue.
     */
    public static MagazineMobileFull getMagazineMobileFull(String xml) {
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        try {
            MagazineMobileFull magazineMobileFull = new Persister().read(MagazineMobileFull.class, xml, false);
            return magazineMobileFull.getMagazine() != null ? magazineMobileFull : null;
        } catch (Exception e) {
            LogUtils.e("Stored issue XML not read: " + e.getMessage());
            return null;
        }
    }
}
