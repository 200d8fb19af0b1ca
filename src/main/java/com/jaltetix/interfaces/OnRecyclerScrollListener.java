package com.jaltetix.interfaces;

/**
 * Told when a list has scrolled far enough to load more.
 */
public interface OnRecyclerScrollListener {
    void onScrolled();
}
