package com.jaltetix.customview.viewpagerindicator;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Circles beside a RecyclerView strip, one an item (or as many as {@link #setCount} says), the
 * current item's highlighted. The owner tells it the current item.
 */
public class CircleRecyclerViewIndicator extends CircleIndicator {

    private static final int COUNT_FROM_ADAPTER = -1;

    private RecyclerView mRecyclerView;
    private int mCount = COUNT_FROM_ADAPTER;

    public CircleRecyclerViewIndicator(Context context) {
        this(context, null);
    }

    public CircleRecyclerViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list whose adapter gives the count; its adapter may be set later.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        notifyDataSetChanged();
    }

    public void setCount(int count) {
        mCount = count;
        notifyDataSetChanged();
    }

    @Override
    int getCount() {
        if (mCount != COUNT_FROM_ADAPTER) {
            return mCount;
        }
        return mRecyclerView == null || mRecyclerView.getAdapter() == null ? 0 : mRecyclerView.getAdapter().getItemCount();
    }
}
