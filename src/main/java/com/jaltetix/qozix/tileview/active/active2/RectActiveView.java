/*
 * Shows rectangular hotspots as child image views inside a ScalingLayout that follows the detail
 * scale. For each hotspot, setParams fills a bitmap of the layer's shape size with the highlight
 * colour. The bitmap goes into an ActiveImageView that covers the whole detail area, and the layer
 * matrix stretches the bitmap onto the shape and moves it into place. Each view starts fully
 * transparent. Callers use the two returned maps to find a hotspot from its view or from its
 * bitmap size, and call animateActiveLayer to flash that view.
 */
package com.jaltetix.qozix.tileview.active.active2;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.qozix.layouts.FixedLayout;
import com.jaltetix.qozix.layouts.ScalingLayout;
import com.jaltetix.qozix.tileview.active.active2.data.ImageSize;
import com.jaltetix.qozix.tileview.detail.DetailLevelEventListener;
import com.jaltetix.qozix.tileview.detail.DetailManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layer of rectangular hotspots: one tinted highlight image per hotspot, placed by its layer
 * matrix, invisible until {@link #animateActiveLayer(ImageView)} flashes it. It follows the detail
 * scale.
 */
@SuppressLint("ViewConstructor")
public class RectActiveView extends ScalingLayout implements DetailLevelEventListener {

    /**
     * This is a View alpha from 0 to 1, unlike the 0 to 255 Paint alpha used for the ovals.
     */
    private static final float HIGHLIGHT_ALPHA = 0.7f;
    private static final long HIGHLIGHT_DURATION = 500L;

    private final DetailManager mDetailManager;
    private final Map<ImageView, ActiveDataParent> mHotSpotHighlightInfos = new HashMap<>();
    private final Map<ImageSize, ActiveDataParent> mActiveDataInfoMaps = new HashMap<>();

    public RectActiveView(Context context, DetailManager detailManager) {
        super(context);
        mDetailManager = detailManager;
        detailManager.addDetailLevelEventListener(this);
        setScale(detailManager.getScale());
    }

    public void setParams(List<HotSpotActiveData> hotSpots) {
        int color = getResources().getColor(R.color.hotspot_highlight_color);
        for (HotSpotActiveData hotSpot : hotSpots) {
            ActiveLayer2 layer = new ActiveLayer2(hotSpot, mDetailManager);
            // Bitmap.createBitmap rejects a width or height of 0. The shape size is truncated to
            // an int, so a mask 0.4 px wide would give 0, and the clamp raises it to 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, layer.getShapeWidth()), Math.max(1, layer.getShapeHeight()), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);

            ActiveImageView imageView = new ActiveImageView(getContext());
            imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            // Passing the bitmap size makes loadMatrix pre-scale it by shape size over bitmap
            // size, which is 1 unless the clamp above applied.
            imageView.setImageMatrix(layer.loadMatrix(0, bitmap.getWidth(), bitmap.getHeight()));
            // The view stays hidden until animateActiveLayer fades it in.
            imageView.setAlpha(0f);
            // Each child spans the full detail width and height from the origin, so the image
            // matrix alone sets where the highlight shows.
            addView(imageView, new FixedLayout.LayoutParams(mDetailManager.getWidth(), mDetailManager.getHeight(), 0, 0));

            mHotSpotHighlightInfos.put(imageView, hotSpot);
            // The key uses the bitmap's size after the clamp, not the raw shape size.
            mActiveDataInfoMaps.put(new ImageSize(bitmap.getWidth(), bitmap.getHeight()), hotSpot);
        }
    }

    public Map<ImageView, ActiveDataParent> getHotSpotHighlightInfos() {
        return mHotSpotHighlightInfos;
    }

    public Map<ImageSize, ActiveDataParent> getActiveDataInfoMaps() {
        return mActiveDataInfoMaps;
    }

    /**
     * Fades the highlight in and out once.
     */
    public void animateActiveLayer(ImageView imageView) {
        // With three keyframes, alpha rises from 0 to 0.7 and falls back to 0. Doubling the
        // duration gives 500 ms for each half, 1000 ms in total.
        ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, "alpha", 0f, HIGHLIGHT_ALPHA, 0f);
        animator.setDuration(HIGHLIGHT_DURATION * 2);
        animator.start();
    }

    @Override
    public void onDetailLevelChanged() {
        // Only asks for a new layout; the children keep the layout params and matrices given in
        // setParams.
        requestLayout();
    }

    @Override
    public void onDetailScaleChanged(double scale) {
        // Passes the new scale on so the children follow the zoom, just as the constructor set the
        // starting scale.
        setScale(scale);
    }
}
