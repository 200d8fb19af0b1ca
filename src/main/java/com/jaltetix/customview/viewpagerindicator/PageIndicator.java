package com.jaltetix.customview.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is selected.
 */
public interface PageIndicator {

    /**
     * Follows the pager, which already has its adapter.
     */
    void setViewPager(ViewPager viewPager);
}
