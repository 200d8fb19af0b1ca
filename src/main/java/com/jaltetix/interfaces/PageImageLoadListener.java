package com.jaltetix.interfaces;

/**
 * Told when the images of a reader page (or of one page of a spread) have loaded.
 */
public interface PageImageLoadListener {
    void onPageLoadCompleted(int pageIndex);

    void onSinglePageLoadCompleted(int pagePosition, int pageNumber);
}
