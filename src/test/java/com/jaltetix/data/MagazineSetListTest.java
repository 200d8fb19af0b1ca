/*
 * Parses magazine set replies with Simple XML's Persister in non-strict mode, once with two sets
 * and once with an empty envelope, and checks the status and the list.
 */
package com.jaltetix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/** The magazine set reply parsed with Simple XML as the XML converter does. */
public class MagazineSetListTest {

    @Test
    public void magazineSetsParseFromTheReply() throws Exception {
        // The false argument reads non-strictly, so the reply can carry elements such as Extra
        // without failing the parse.
        String xml = "<envelope><Response><Status>1</Status><Extra>x</Extra>"
                + "<GetMagazineSetListForMobile>"
                + "<mag><ID>7</ID><title>Travel</title><cover>c.jpg</cover></mag>"
                + "<mag><ID>8</ID><title>Food</title></mag>"
                + "</GetMagazineSetListForMobile></Response></envelope>";
        MagazineSetList list = new Persister().read(MagazineSetList.class, xml, false);
        assertEquals(1, list.getStatus());
        assertEquals(2, list.getMagazineSetList().size());
        assertEquals("Travel", list.getMagazineSetList().get(0).getTitle());
        // The second set has no cover element, so its cover stays null.
        assertNull(list.getMagazineSetList().get(1).getCover());
    }

    @Test
    public void replyWithoutResponseHasNoList() throws Exception {
        MagazineSetList list = new Persister().read(MagazineSetList.class, "<envelope/>", false);
        // With no Response element the status keeps its default of 0 and the list is null, not
        // empty.
        assertEquals(0, list.getStatus());
        assertNull(list.getMagazineSetList());
    }
}
