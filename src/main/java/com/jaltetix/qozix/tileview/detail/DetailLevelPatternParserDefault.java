package com.jaltetix.qozix.tileview.detail;

public class DetailLevelPatternParserDefault implements DetailLevelPatternParser {

	@Override
	public String parseTile(String pattern, int row, int column) {
		// Replaces every occurrence of %X% with the column and %Y% with the row. A pattern without
		// them comes back unchanged.
		String string = pattern.replace("%X%", Integer.toString(column)) 
				.replace("%Y%", Integer.toString(row));
		return string;
	}

	@Override
	public String parseBlockPageWithSuffix(String pattern, int row, long timestamp) {
		// The timestamp always follows a "?" appended to the end of the result.
		String string = pattern.replace("%Y%", Integer.toString(row)) + "?" + timestamp;
		return string;
	}
	
	@Override
	public String parseBlockPage(String pattern, int row) {
		String string = pattern.replace("%Y%", Integer.toString(row));
		return string;
	}

	@Override
	public String pagefullSuffix(String pattern, int pageNumber, String type, long timestamp) {
		String string = pattern.replace("%PNUM%", Integer.toString(pageNumber)).replace("%TYPE%", type) + "?" + timestamp;
		return string;
	}

}
