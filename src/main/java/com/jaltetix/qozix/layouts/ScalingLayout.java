package com.jaltetix.qozix.layouts;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A FixedLayout whose children keep their unscaled positions and sizes but are drawn scaled by
 * {@link #setScale(double)}.
 */
public class ScalingLayout extends FixedLayout {

    private double mScale = 1;

    public ScalingLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setScale(double scale) {
        mScale = scale;
        invalidate();
    }

    public double getScale() {
        return mScale;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.scale((float) mScale, (float) mScale);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
