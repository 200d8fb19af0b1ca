package com.jaltetix.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. A new request is made only after
 * the item count has grown since the last one, so an empty page ends the paging. The first page
 * is loaded by the owner itself: the rows there when the listener is made (a banner row, say) do
 * not count as a page.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /** How many items before the end the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager mLayoutManager;
    private int mCurrentPage;
    private int mPreviousTotalItemCount;
    // True until the owner's first page has arrived, and while a page is asked for.
    private boolean mLoading = true;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        this((LinearLayoutManager) layoutManager);
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        mPreviousTotalItemCount = layoutManager.getItemCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
        if (!mLoading && totalItemCount > 0 && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            mLoading = true;
            mCurrentPage++;
            onLoadMore(mCurrentPage, totalItemCount, view);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
