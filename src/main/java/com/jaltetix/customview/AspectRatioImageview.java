package com.jaltetix.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A cover image that keeps its picture's aspect ratio (a 3:4 cover until a picture is set): with
 * an exact width the height follows, with an exact height the width follows; in a strip, where one
 * side is bounded and the other free, the bounded side counts as exact. A linked tint view (the
 * selection overlay) is kept the same size.
 */
public class AspectRatioImageview extends AppCompatImageView {

    private static final float COVER_RATIO = 3f / 4f;

    private View mTintView;

    public AspectRatioImageview(Context context) {
        super(context);
    }

    public AspectRatioImageview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTintView(View tintView) {
        mTintView = tintView;
        fitTintView(getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float ratio = getRatio();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // In a strip the length along the strip is unbounded; the cover then takes the whole
        // breadth of the strip, so it keeps a size while its picture loads.
        if (widthMode == MeasureSpec.EXACTLY
                || (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.UNSPECIFIED)) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, Math.round(width / ratio));
        } else if (heightMode == MeasureSpec.EXACTLY
                || (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.UNSPECIFIED)) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(Math.round(height * ratio), height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted: a sibling can't be laid out again while this layout pass runs.
        post(() -> fitTintView(getWidth(), getHeight()));
    }

    /** Width divided by height. */
    private float getRatio() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            return drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
        }
        return COVER_RATIO;
    }

    private void fitTintView(int width, int height) {
        if (mTintView == null || width == 0 || height == 0) {
            return;
        }
        ViewGroup.LayoutParams params = mTintView.getLayoutParams();
        if (params != null && (params.width != width || params.height != height)) {
            params.width = width;
            params.height = height;
            mTintView.setLayoutParams(params);
        }
    }
}
