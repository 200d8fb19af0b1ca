/*
 * Draws a line of equal circles, one for each item the subclass's getCount reports, with the
 * circle at the current item in the accent colour and the rest in the page colour. The constructor
 * turns the dp constants into pixels once, using the screen density. Both onMeasure and onDraw
 * call getCount, so a new count or orientation needs a new layout as well as a redraw. A new
 * current item changes no size and only needs a redraw, which is why setCurrentItem skips
 * requestLayout.
 */
package com.jaltetix.customview.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.jaltetix.R;

/**
 * A row (or column) of small circles, one an item, the current item's filled in the accent colour.
 * The count is read when drawing, so items that arrive later show once the view is redrawn.
 */
abstract class CircleIndicator extends View {

    /**
     * Sizes in dp, scaled by density in the constructor; at density 2 they become a radius of 8 px
     * and a gap of 16 px.
     */
    private static final float RADIUS_DP = 4;
    private static final float GAP_DP = 8;

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    /**
     * Compared only with HORIZONTAL, so any other value lays the circles out in a column.
     */
    private int mOrientation = LinearLayoutManager.HORIZONTAL;
    private int mCurrentItem;

    CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = RADIUS_DP * density;
        mGap = GAP_DP * density;
        mPagePaint.setColor(ContextCompat.getColor(context, R.color.indicator_page));
        mSelectedPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /** The number of circles. */
    abstract int getCount();

    /**
     * LinearLayoutManager.HORIZONTAL or VERTICAL.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        mCurrentItem = item;
        invalidate();
    }

    int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Redraws for a new count.
     */
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Count diameters plus one gap between each neighbouring pair. At density 2, three circles
        // give 3 * 16 + 2 * 16 = 80 px. The max keeps zero items at 0 rather than subtracting a
        // gap.
        int length = (int) Math.ceil(count * 2 * mRadius + Math.max(0, count - 1) * mGap);
        int thickness = (int) Math.ceil(2 * mRadius);
        boolean horizontal = mOrientation == LinearLayoutManager.HORIZONTAL;
        int width = (horizontal ? length : thickness) + getPaddingLeft() + getPaddingRight();
        int height = (horizontal ? thickness : length) + getPaddingTop() + getPaddingBottom();
        // resolveSize returns the spec size for an exact spec and caps the wanted size for an
        // at-most spec, so a smaller parent can clip the circles.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        // Returning here also keeps the (count - 1) gap below from going negative.
        if (count == 0) {
            return;
        }
        boolean horizontal = mOrientation == LinearLayoutManager.HORIZONTAL;
        float length = count * 2 * mRadius + (count - 1) * mGap;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The row is centred in the padded area, so the first centre sits half the row's length
        // before the middle plus one radius. With an 80 px row centred at 40, the centres fall at
        // 8, 40 and 72. If the current item is outside 0..count-1, every circle gets the page
        // paint.
        float first = (horizontal ? centerX : centerY) - length / 2 + mRadius;
        for (int i = 0; i < count; i++) {
            float along = first + i * (2 * mRadius + mGap);
            canvas.drawCircle(horizontal ? along : centerX, horizontal ? centerY : along, mRadius,
                    i == mCurrentItem ? mSelectedPaint : mPagePaint);
        }
    }
}
