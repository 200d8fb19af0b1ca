package com.jaltetix.qozix.tileview.detail;

/**
 * Turns URL patterns into concrete URLs. Row and column are tile or block indexes, not pixels. For
 * a landscape second page DetailLevel passes a column counted from 0 at that page's left edge.
 */
public interface DetailLevelPatternParser {
	
	/**
	 * This method creates a url string based on the parameters.
	 * @param pattern Pattern url to parse.
	 * @param row Y location of the tile to be parsed into the {@code pattern}
	 * @param column X location of the tile to be parsed into the {@code pattern}
	 * @return A string that represents a valid url to be used to load a tile.
	 */
	public abstract String parseTile(String pattern, int row, int column);

	/**
	 * This method creates a url string based on the parameters.
	 * @param pattern Pattern url to parse.
	 * @param row Y location of the page to be parsed into the {@code pattern}
	 * @param timestamp The timestamp to be appended to the {@code pattern}
	 * @return A string that represents a valid url to be used to load a block page tile.
	 */
	public abstract String parseBlockPageWithSuffix(String pattern, int row, long timestamp);

	/**
	 * This method creates a url string based on the parameters.
	 * @param pattern Pattern url to parse.
	 * @param row Y location of the page to be parsed into the {@code pattern}
	 * @return A string that represents a valid url to be used to load a block page tile.
	 */
	public abstract String parseBlockPage(String pattern, int row);

	/**
	 * This method creates a url string based on the parameters.
	 * @param pattern Pattern for the Fullscreen Page.
	 * @param pageNumber The Page Number to be parsed into the {@code pattern}.
	 * @param type The type to be parsed into the {@code pattern}.
	 * @param timestamp The timestamp to be appended to the {@code pattern}.
	 * @return A string that represents a valid url to be used to load a fullscreen page.
	 */
	public abstract String pagefullSuffix(String pattern, int pageNumber, String type, long timestamp);

}
