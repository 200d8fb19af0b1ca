package com.jaltetix.customview;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jaltetix.R;

/**
 * Puts the same margin on every side of each item of a grid or list.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {

    private final int mMargin;

    /**
     * The library grid's margin.
     */
    public MarginDecoration(Context context) {
        this(context, R.dimen.redesign_recycle_margin);
    }

    public MarginDecoration(Context context, @DimenRes int marginRes) {
        mMargin = context.getResources().getDimensionPixelSize(marginRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mMargin, mMargin, mMargin, mMargin);
    }
}
