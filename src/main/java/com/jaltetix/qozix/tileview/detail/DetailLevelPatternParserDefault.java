/*
 * Builds load URLs by replacing placeholder tokens in a pattern string, every occurrence, and the
 * suffixed variants append "?" plus the raw timestamp.
 */
package com.jaltetix.qozix.tileview.detail;

public class DetailLevelPatternParserDefault implements DetailLevelPatternParser {

	@Override
	public String parseTile(String pattern, int row, int column) {
		// Column fills %X% and row fills %Y%, so "t_%X%_%Y%.jpg" with row 2, column 5 gives
		// "t_5_2.jpg".
		return pattern.replace("%X%", Integer.toString(column)) 
				.replace("%Y%", Integer.toString(row));
	}

	@Override
	public String parseBlockPageWithSuffix(String pattern, int row, long timestamp) {
		return pattern.replace("%Y%", Integer.toString(row)) + "?" + timestamp;
	}
	
	@Override
	public String parseBlockPage(String pattern, int row) {
		return pattern.replace("%Y%", Integer.toString(row));
	}

	@Override
	public String pagefullSuffix(String pattern, int pageNumber, String type, long timestamp) {
		return pattern.replace("%PNUM%", Integer.toString(pageNumber)).replace("%TYPE%", type) + "?" + timestamp;
	}

}
