/*
 * Checks how the default pattern parser fills tile and page URL templates and appends a timestamp
 * after a question mark.
 */
package com.jaltetix.qozix.tileview.detail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tile URL patterns of the page reader. */
public class DetailLevelPatternParserDefaultTest {

    private final DetailLevelPatternParser mParser = new DetailLevelPatternParserDefault();

    @Test
    public void tileUrlTakesColumnAndRow() {
        // The expected URL shows %Y% takes the first number (2) and %X% the second (5).
        assertEquals("p/3_5_2.jpg", mParser.parseTile("p/3_%X%_%Y%.jpg", 2, 5));
    }

    @Test
    public void fullPageUrlTakesNumberTypeAndTimestamp() {
        assertEquals("full/4/big.jpg?99", mParser.pagefullSuffix("full/%PNUM%/%TYPE%.jpg", 4, "big", 99));
        assertEquals("b/6.jpg?1", mParser.parseBlockPageWithSuffix("b/%Y%.jpg", 6, 1));
    }
}
