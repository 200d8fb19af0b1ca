/*
 * Draws every hotspot as a tinted oval on a plain View, rather than as a child view. setParams
 * builds one ActiveLayer2 per hotspot from the detail level current at that moment and stores it.
 * onDraw then draws each layer from those stored layers, applying the detail scale and that
 * layer's matrix. Detail level and scale events only trigger a redraw.
 */
package com.jaltetix.qozix.tileview.active.active2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.qozix.tileview.detail.DetailLevelEventListener;
import com.jaltetix.qozix.tileview.detail.DetailManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer of oval hotspots: draws each hotspot's oval, tinted, at its place on the page and at the
 * current detail scale.
 */
@SuppressLint("ViewConstructor")
public class OvalActiveView extends View implements DetailLevelEventListener {

    /**
     * Paint alpha runs from 0 to 255, so 60 gives roughly 24% opacity (60 / 255 ≈ 0.235).
     */
    private static final int OVAL_ALPHA = 60;

    private final DetailManager mDetailManager;
    private final List<ActiveLayer2> mLayers = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OvalActiveView(Context context, DetailManager detailManager) {
        super(context);
        mDetailManager = detailManager;
        detailManager.addDetailLevelEventListener(this);
        mPaint.setColor(getResources().getColor(R.color.hotspot_highlight_color));
        // Set after setColor, because setColor also replaces the alpha with the colour's own.
        mPaint.setAlpha(OVAL_ALPHA);
    }

    public void setParams(List<HotSpotActiveData> hotSpots) {
        for (HotSpotActiveData hotSpot : hotSpots) {
            mLayers.add(new ActiveLayer2(hotSpot, mDetailManager));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ActiveLayer2 layer : mLayers) {
            // Saving and restoring around each layer stops one layer's scale and matrix from
            // stacking onto the next layer.
            int saveCount = canvas.save();
            // The scale is applied before the matrix, so the matrix places the shape in unscaled
            // detail pixels and the scale then shrinks or grows the result; at scale 0.5 a 200 px
            // wide shape draws 100 px wide.
            canvas.scale((float) mDetailManager.getScale(), (float) mDetailManager.getScale());
            // Image sizes of 0 skip the stretch step, so the matrix maps the shape box itself,
            // from (0,0) to the shape size.
            canvas.concat(layer.loadMatrix(0, 0, 0));
            canvas.drawOval(new RectF(0, 0, layer.getShapeWidth(), layer.getShapeHeight()), mPaint);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void onDetailLevelChanged() {
        invalidate();
    }

    @Override
    public void onDetailScaleChanged(double scale) {
        invalidate();
    }
}
