package com.jaltetix.qozix.tileview.detail;

import android.graphics.Rect;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.qozix.tileview.tiles.Tile;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A DetailLevel holds information about how to draw tiles
 * such as tile size, url patterns, and the scale it represents
 */
public class DetailLevel implements Comparable<DetailLevel> {
	
	/**
	 * Supplies the full page size, scale, viewport and pattern parser for every calculation in
	 * getIntersections.
	 */
	private DetailManager detailManager;
	private double scale;
	private String layoutType;
	
	private String patternRightPage;
	private String patternLeftPage;
	private String singlePattern;
	private String downsample1;
	private String downsample2;
	
	private int position1;
	/**
	 * Only the two-page constructor sets this, so single-page levels report -1.
	 */
	private int position2 = -1;
	/**
	 * Every constructor overwrites both sizes, so the 256 default is never used by the code shown.
	 */
	private int tileWidth = DEFAULT_TILE_SIZE;
	private int tileHeight = DEFAULT_TILE_SIZE;
	private int pageCount;
	private String magazineId;
	private String issueTitle;
	private long lastModified;
		
	private static final int DEFAULT_TILE_SIZE = 256;
	
	/**
	 * Reused by every getIntersections call to avoid an allocation per frame, so its contents are
	 * only meaningful during one call.
	 */
	private Rect viewport = new Rect();

	/**
	 * Creates a DetailLevel with provided parameters
	 *  
	 * @param detailManager The DetailManager managing the current levels
	 * @param scale The scale represented by this detail level
	 * @param position Page's position
	 * @param pageCount Page Count 
	 * @param pattern The pattern for this level's tiles
	 * @param downsample1 Pattern for single page
	 * @param singlePattern Pattern for this level single page
	 * @param magazineID Identity 
	 * @param tileWidth Width
	 * @param tileHeight Height
	 * @param lastModified lastModified
	 */
	public DetailLevel(final DetailManager detailManager, final float scale, final String layoutType, final int position, final int pageCount, final String pattern, final String downsample1, final String singlePattern, final  String magazineID, final String issueTitle, final int tileWidth, final int tileHeight, final long lastModified) {
		this.detailManager = detailManager;
		this.scale = scale;
		this.layoutType = layoutType;
		this.position1 = position;
		this.pageCount = pageCount;
		this.patternRightPage = pattern;
		this.singlePattern = singlePattern;
		this.downsample1 = downsample1;
		this.magazineId = magazineID;
		this.issueTitle = issueTitle;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.lastModified = lastModified;
	}

	/**
	 * Creates a DetailLevel with provided parameters
	 *  
	 * @param detailManager The DetailManager managing the current levels
	 * @param scale The scale represented by this detail level
	 * @param position Page's position
	 * @param pageCount Page Count 
	 * @param pattern The pattern for this level's tiles
	 * @param downsample1 Pattern for single page
	 * @param magazineID Identity 
	 * @param tileWidth Width
	 * @param tileHeight Height
	 * @param lastModified lastModified
	 */
	public DetailLevel(final DetailManager detailManager, final float scale, final String layoutType, final int position, final int pageCount, final String pattern, final String downsample1, final String magazineID, final int tileWidth, final int tileHeight, final long lastModified) {
		this.detailManager = detailManager;
		this.scale = scale;
		this.layoutType = layoutType;
		this.position1 = position;
		this.pageCount = pageCount;
		this.patternRightPage = pattern;
		this.downsample1 = downsample1;
		this.magazineId = magazineID;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.lastModified = lastModified;
	}

	/**
	 * Creates a DetailLevel with provided parameters
	 *  
	 * @param detailManager The DetailManager managing the current levels
	 * @param scale The scale represented by this detail level
	 * @param position1 First page's position
	 * @param position2 Second page's position
	 * @param pageCount Page Count 
	 * @param patternRightPage The pattern for the first page's tiles
	 * @param patternLeftPage The pattern for the second page's tiles
	 * @param tileWidth Width
	 * @param tileHeight Height
	 */
	public DetailLevel(final DetailManager detailManager, final float scale, final String layoutType, final int position1, final int position2, final int pageCount, final String patternRightPage, final String patternLeftPage, final String downsample1, final String downsample2, final String magazineID, final int tileWidth, final int tileHeight, final long lastModified) {
		this.detailManager = detailManager;
		this.scale = scale;
		this.layoutType = layoutType;
		this.position1 = position1;
		this.position2 = position2;
		this.pageCount = pageCount;
		this.patternRightPage = patternRightPage;
		this.patternLeftPage = patternLeftPage;
		this.downsample1 = downsample1;
		this.downsample2 = downsample2;
		this.magazineId = magazineID;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.lastModified = lastModified;
	}

	/**
	 * Calculates list of Tile(s) that intersect the viewport, and are therefore eligible
	 * to be drawn.  These intersecting tiles still need to be checked against the tile cache
	 * to see if they are ready to be drawn
	 * 
	 * @return A list of Tile(s) to be drawn
	 */
	public LinkedList<Tile> getIntersections() {

		// Manager scale divided by this level's scale. Example: manager at 0.5 on a level of scale
		// 1 gives 0.5.
		double relativeScale = getRelativeScale();

		// image size (pixels * detail level's relative scale)
		int imageWidth = (int) (detailManager.getWidth() * getScale() * relativeScale);
		// Full image size in on-screen pixels. Example: width 2000 at scale 1 with relative scale
		// 0.5 gives 1000.
		int imageHeight = (int) (detailManager.getHeight() * getScale() * relativeScale);

		// this level scaled pixel tile size
		double scaledTileWidth = tileWidth * relativeScale;
		double scaledTileHeight = tileHeight * relativeScale;

		// Counts only full tile rows. Example: height 1000 with 256-pixel tiles gives 3, and row 3
		// is the partial last row.
		int maxTileRow = detailManager.getHeight() / tileHeight;
		
		// Rounds up so a partial last column is counted. Example: 2000 / 256 = 7.8 gives 8.
		int maxTileColumnRight = (int) Math.ceil((double) detailManager.getWidth() / tileWidth);		
		// Half width is integer-divided before rounding up. Example: 2001 / 2 = 1000, and 1000 /
		// 256 gives 4 columns per page.
		int maxTileColumnLeft  = (int) Math.ceil(((double) (detailManager.getWidth()/2)) / tileWidth);

		// list for found intersections
		LinkedList<Tile> intersections = new LinkedList<Tile>();
				
		// Rect.set copies the coordinates, so the clamping below never changes the manager's
		// viewport.
		viewport.set(detailManager.getComputedViewport());

		// account for blank space around non-square tiles
		viewport.top = Math.max(viewport.top, 0);
		viewport.left = Math.max(viewport.left, 0);
		viewport.right = Math.min(viewport.right, imageWidth);
		viewport.bottom = Math.min(viewport.bottom, imageHeight);

		// determine rows, columns containing tile rectangles that intersect viewport
		int startRow = (int) Math.floor(viewport.top / scaledTileHeight);
		int endRow = (int) Math.ceil(viewport.bottom / scaledTileHeight);
		int startColumn = (int) Math.floor(viewport.left / scaledTileWidth);
		int endColumn = (int) Math.ceil(viewport.right / scaledTileWidth);
        
        // In landscape two pages sit side by side, each half the width. Column indexes run across
        // both, and columns from maxTileColumnLeft on belong to the second page.
        if(!JaltetixApplication.isOrientationPortrait()) {
        	if(viewport.left < (imageWidth / 2) && viewport.right <= (imageWidth / 2)) {
        		startColumn = (int) Math.floor(viewport.left / scaledTileWidth);
        		endColumn = (int) Math.ceil(viewport.right / scaledTileWidth);        		
        	} else if(viewport.left < (imageWidth / 2) && viewport.right >= (imageWidth / 2) && viewport.right <= imageWidth) {
        		startColumn = (int) Math.floor(viewport.left/ scaledTileWidth);
        		// The end column is the tile count of the first half plus the tiles covering the
        		// viewport past the midpoint, so the second page's columns start right after the
        		// first page's.
        		endColumn = (int) (Math.ceil((imageWidth / 2) / scaledTileWidth) + Math.ceil((viewport.right - (imageWidth / 2)) / scaledTileWidth));       		
        	} else if(viewport.left < (imageWidth / 2) && viewport.right >= (imageWidth / 2)) {
        		startColumn = (int) Math.floor(viewport.left / scaledTileWidth);
        		endColumn = (int) (Math.ceil((imageWidth / 2) / scaledTileWidth) + Math.ceil((viewport.right - (imageWidth / 2)) / scaledTileWidth)); 
        	} else if(viewport.left >= (imageWidth / 2)&& viewport.right <= imageWidth) {
        		startColumn = (int) (Math.ceil((imageWidth / 2) / scaledTileWidth) + Math.floor((viewport.left - (imageWidth / 2)) / scaledTileWidth));
        		endColumn = (int) (Math.ceil((imageWidth / 2) / scaledTileWidth) + Math.ceil((viewport.right - (imageWidth / 2)) / scaledTileWidth)); 
        	}
        }


        DetailLevelPatternParser patternParser = detailManager.getDetailLevelPatternParser();

		// visit tiles within the limits set by start/end rows/columns		
		int tileY = 0;
		int tileX = 0; 		

	    // Rows and columns stop before endRow and endColumn.
	    for (int row = startRow; row < endRow; row++) {
	        for (int column = startColumn; column < endColumn; column++) {
	        		// Stays empty when the page's pattern is null, and such tiles are skipped
	        		// below.
	        		String url = ""; 
	        		int tileWidthToDraw = tileWidth;
		    		if(!JaltetixApplication.isOrientationPortrait()) {
		    			if(column >= maxTileColumnLeft) {  
		    				// Column index within the second page, starting at 0, which the parser
		    				// receives.
		    				int realColumn = column - maxTileColumnLeft;
		    				if(patternLeftPage != null) {
			            		url = patternParser.parseTile(patternLeftPage, row, realColumn);
			            		// A page's last column can be narrower than a tile. Example: half
			            		// width 1000 % 256 gives 232.
			            		if (realColumn == maxTileColumnLeft-1) {	                 
			                         int remained = detailManager.getWidth()/2 % tileWidth;
			                         if (remained > 0) {
			                             tileWidthToDraw = remained;
			                         } else {
			                             tileWidthToDraw = tileWidth;    
			                         }
		                      
			                     } else {
			                         // normal size
			                        tileWidthToDraw = tileWidth;
			                     }
			            		
			            		// The second page starts at half the unscaled width. Example:
			            		// realColumn 1, half width 1000, tile 256 gives x = 1256.
			            		tileX = detailManager.getWidth()/2 + (realColumn * tileWidth);
			            		
		            		}
		    			} else {
		    				if(patternRightPage != null) {
			    				url = patternParser.parseTile(patternRightPage, row, column);
			            		if(!JaltetixApplication.isOrientationPortrait()) {
			                        if (column ==  maxTileColumnLeft-1) {	                 
			                            int remained = detailManager.getWidth()/2 % tileWidth;
			                            if (remained > 0) {
			                                tileWidthToDraw = remained;
			                            } else {
			                                tileWidthToDraw = tileWidth;  
			                            }  
			                       } else {
			                           // normal size
			                			tileWidthToDraw = tileWidth;
			                       }
			                    } 
		    					tileX = column * tileWidth;
		    				}
		    			}
	            	} else {
	        			if(patternRightPage != null) {
	        				url = patternParser.parseTile(patternRightPage, row, column);
	        				// In portrait the last column's width is the remainder of the full
	        				// width. Example: 2000 % 256 gives 208.
	        				if(column == maxTileColumnRight-1) {	                 
                                int remained = detailManager.getWidth() % tileWidth;
                                if (remained > 0) {
                                    tileWidthToDraw = remained;
                                } else {
                                    tileWidthToDraw = tileWidth;  
                                }
                            } else 
                               // normal size
                            	tileWidthToDraw = tileWidth;
            				
    						tileX = column * tileWidth;
	        			}
	            	}
	        		
            		// Tiles without a URL are never added, so the result can be shorter than the
            		// row by column count, or empty.
            		if (url == null || url.equals("")) {
                        continue;
                    }
                    
                    tileY = row * tileHeight;
                    int tileHeightToDraw = tileHeight;
                    // Only the row at index maxTileRow is cut to the leftover height. Example:
                    // 1000 - 3 * 256 gives 232. When the height is an exact multiple of tileHeight
                    // the leftover is 0.
                    if (tileY == maxTileRow * tileHeight) {  
                        tileHeightToDraw = detailManager.getHeight() - tileHeight * maxTileRow;
                    }
	    			
                    // add intersecting tile to list
                    Tile tile = new Tile(tileX, tileY, tileWidthToDraw, tileHeightToDraw, url);
	        		// Each tile carries the magazine id of this level.
	        		tile.setMagazineId(magazineId);
		            intersections.add(tile);
	        }
		}
		// return list with intersecting tiles
		return intersections;
		
	}
	
	/**
	 * Builds one URL from singlePattern for each vertical block of the page, with block indexes
	 * starting at 0.
	 */
	public ArrayList<String> getSinglePageURLs() {
        ArrayList<String> loadURLs = new ArrayList<String>();
		DetailLevelPatternParser patternParser = detailManager.getDetailLevelPatternParser();

        int pageHeight = detailManager.getPageHeight();
        int magazineHeight = detailManager.getMagazineHeight();

        // a single block when the heights differ by no more than 2 pixels
        int tileYCount = (Math.abs(magazineHeight - pageHeight) <= 2) ? 1 : (int) Math.ceil((double) pageHeight / magazineHeight);
        // Example: page height 3000 with magazine height 1000 gives 3 blocks, and 2500 also gives
        // 3 because the count is rounded up.
        for (int y=0; y < tileYCount; y++) {
			String url = patternParser.parseBlockPage(singlePattern, y);
            loadURLs.add(url);
        }
        
        return loadURLs;        
  	}


	/**
	 * Retrieves the scale this detail level represents
	 *
	 * @return The scale this detail level represents
	 */
	public double getScale() {
		return scale;
	}
	
	/**
	 * Retrieves the layout type this detail level represents
	 *
	 * @return The layoutType this detail level represents
	 */
	public String getLayoutType() {
		return layoutType;
	}

	/**
	 * The opposite of the DetailManager's current scale, so we can compensate
	 * for the scale of the drawing context
	 *
	 * @return The opposite scale this detail level represents
	 */
	public double getRelativeScale() {
		// Inverse of this level's scale against the manager's, used to size tiles in the drawing
		// context.
		return detailManager.getScale() / scale;
	}

	/**
	 * The tile width
	 * 
	 * @return tile width
	 */
	public int getTileWidth() {
		return tileWidth;
	}

	/**
	 * The tile height
	 * 
	 * @return tile height
	 */
	public float getTileHeight() {
		return tileHeight;
	}
	
	/**
	 * Retrieve the URL pattern for tiles at this level
	 * @return URL pattern for tiles at this level
	 */
	public String getPatternRightPage() {
		return patternRightPage;
	}
	
	/**
	 * Retrieve the URL pattern for the second page's tiles at this level
	 * @return URL pattern for the second page's tiles at this level
	 */
	public String getPatternLeftPage() {
		return patternLeftPage;
	}
	
	/**
	 * Retrieve the URL pattern for single page at this level
	 * @return URL pattern for single page at this level
	 */
	public String getSinglePattern() {
		return singlePattern;
	}

	/**
	 * Retrieve the URL first pattern for single page at this level
	 * @return URL pattern for downsample single page at this level
	 */
	public String getDownsample1() {
		return downsample1;
	}

	/**
	 * Retrieve the URL second pattern for single page at this level
	 * @return URL pattern for downsample single page at this level
	 */
	public String getDownsample2() {
		return downsample2;
	}

	/**
	 * Retrieve the first page position at this level
	 * @return position for page at this level
	 */
	public int getPosition1() {
		return position1;
	}

	/**
	 * Retrieve the second page position at this level
	 * @return position for page at this level
	 */
	public int getPosition2() {
		return position2;
	}

	/**
	 * Retrieve the page count of a page at this level
	 * @return Page count
	 */
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * Retrieve the magazineID
	 * @return magazineID for magazine being viewed
	 */
	public String getMagazineId() {
		return magazineId;
	}

	/**
	 * Retrieve the Issue Title
	 * @return Issue Title for magazine being viewed
	 */
	public String getIssueTitle() {
		return issueTitle;
	}


	/**
	 * Compares DetailLevels based on their scale
	 * 
	 * @param obj A DetailLevel to compare against
	 * @return The sign of the difference between this DetailLevel's scale and obj's scale
	 */
	@Override
	public int compareTo(DetailLevel obj) {
		// Uses signum so that differences below 1 still order the levels. Casting 0.25 - 0.5
		// straight to int would give 0.
		return (int) Math.signum(getScale() - obj.getScale());
	}

	/**
	 * Returns true if the object is a DetailLevel and has the same scale
	 * @param o The object to compare to
	 * @return true if the object is a DetailLevel and has the same scale
	 */
	@Override
	public boolean equals(Object o) {
		if(! (o instanceof DetailLevel) ) {
			return false;
		}
		DetailLevel l = (DetailLevel) o;
		// Equality depends only on scale, matching compareTo and hashCode, so two levels for
		// different pages with the same scale are equal.
		if (l.getScale() == getScale()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a hash code based on the scale
	 * @return a hash code based on the scale
	 */
	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of the scale's bit pattern, so equal scales give equal
		// hashes.
		long h = Double.doubleToLongBits(getScale());
		h *= 43L;
		return ((int) h) ^ ((int) (h >> 32));
	}

}
