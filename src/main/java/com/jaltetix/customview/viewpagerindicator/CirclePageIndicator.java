/*
 * Ties the circles to a ViewPager. setViewPager adds a listener that moves the highlight to each
 * selected page and registers an observer on the adapter the pager has at that moment. It then
 * copies the pager's current page and requests a re-measure. getCount asks the pager's adapter on
 * every call and gives 0 until a pager with an adapter is set.
 */
package com.jaltetix.customview.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Circles under a ViewPager, one a page, the selected page's highlighted. Follows page changes and
 * the adapter's count.
 */
public class CirclePageIndicator extends CircleIndicator implements PageIndicator {

    private ViewPager mViewPager;

    /**
     * Any change to the adapter's data re-measures and redraws the circles with the new count.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentItem(position);
            }
        });
        // Only the adapter present now is observed. A later adapter is still read by getCount, but
        // its changes trigger no redraw.
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().registerDataSetObserver(mDataObserver);
        }
        // Copies the page the pager shows now, since the listener only reports later selections.
        setCurrentItem(viewPager.getCurrentItem());
        notifyDataSetChanged();
    }

    @Override
    int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }
}
