/*
 * Builds a frame that shows a centered placeholder image until content is set, then hides it. init
 * reads the styled attributes, adds the placeholder view first and the cover view second, and sets
 * the cover's layout rules from the fit, bounds and alignment flags. With the fit-width flag the
 * cover is an ImageView subclass that resizes itself when a bitmap arrives, so that resizing only
 * runs through setBitmap. setImage and setBitmap both hand content to the cover and set the
 * placeholder to GONE, and getIvCover exposes the cover to callers.
 */
package com.jaltetix.glide.utils.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaltetix.R;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

/**
 * A RelativeLayout that shows a placeholder before an image loads.
 */
public class GlideView extends RelativeLayout {

    /**
     * Created in init, either plain or as the fit-width subclass; every method after init assumes
     * it is non-null.
     */
    private ImageView ivCover;                   // image view to display content for img src
    private ImageView ivBackground;                   // image view for background image

    /**
     * Fixed id given to the placeholder so the cover's ABOVE rule can refer to it.
     */
    @IdRes
    private final int BACKGROUND_ID = 10;

    public GlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // Load attributes
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GlideView, defStyle, 0);
        // Without a background attribute the default placeholder is used.
        int bgResId = attributes.getResourceId(R.styleable.GlideView_coverBackground, R.drawable.placeholder_large_s);
        Drawable backgroundDrawable = DrawableUtils.getDrawable(context, bgResId);
        // Cover width and height fall back to MATCH_PARENT when the attributes are absent.
        int coverWidth = attributes.getLayoutDimension(R.styleable.GlideView_coverWidth, LayoutParams.MATCH_PARENT);
        int coverHeight = attributes.getLayoutDimension(R.styleable.GlideView_coverHeight, LayoutParams.MATCH_PARENT);
        boolean shouldAdjustBounds = attributes.getBoolean(R.styleable.GlideView_coverAdjustBounds, true);
        boolean shouldCoverAlignBottom = attributes.getBoolean(R.styleable.GlideView_coverAlignBottom, false);
        boolean shouldCoverAlignTop = attributes.getBoolean(R.styleable.GlideView_coverAlignTop, false);
        boolean shouldBeFittedX = attributes.getBoolean(R.styleable.GlideView_coverFitX, false);
        // Recycled only after every value has been copied out; the TypedArray must not be read
        // after this.
        attributes.recycle();

        ivBackground = new ImageView(context);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // detect placeholder resolution to set probably dpi size
        int bg_size;
        // The default placeholder gets a square built from 50 passed to getDPI, any other resource
        // from 100, and both are centered in the parent.
        if (bgResId == R.drawable.placeholder_large_s) {
            bg_size = DeviceMetricsUtils.getDPI(50, displayMetrics);
        } else {
            bg_size = DeviceMetricsUtils.getDPI(100, displayMetrics);
        }

        RelativeLayout.LayoutParams layoutParams = new LayoutParams(bg_size, bg_size);
        layoutParams.addRule(CENTER_IN_PARENT);

        // set for bg image view
        ivBackground.setLayoutParams(layoutParams);
        ivBackground.setId(BACKGROUND_ID);
        ivBackground.setImageDrawable(backgroundDrawable);
        // Added first, so the cover added later draws over it.
        addView(ivBackground);

        LayoutParams ivCoverLayoutParams;

        // for fit width img ImageView should cover full width of the GlideView
        if (shouldBeFittedX) {
            setIvCoverTypeFitX(context);
            ivCoverLayoutParams = new RelativeLayout.LayoutParams(coverWidth, LayoutParams.MATCH_PARENT);
            ivCoverLayoutParams.addRule(CENTER_HORIZONTAL);
        } else {
            ivCover = new ImageView(context);
            ivCoverLayoutParams = new RelativeLayout.LayoutParams(coverWidth, LayoutParams.WRAP_CONTENT);
        }
        // In both branches the cover is placed above the placeholder's id.
        ivCoverLayoutParams.addRule(ABOVE, ivBackground.getId());

        if (shouldAdjustBounds) { // maintain image resolution ratio
            ivCover.setAdjustViewBounds(true);
        }

        // only one of these can has priority: AlignTop or AlignBottom
        if (shouldCoverAlignTop) {
            ivCoverLayoutParams.addRule(ALIGN_PARENT_TOP);
        } else if (shouldCoverAlignBottom) {
            ivCoverLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        }
        // set layout params for cover ivCover imageview
        ivCover.setLayoutParams(ivCoverLayoutParams);
        addView(ivCover);
    }

    /**
     * Replaces ivCover with an ImageView that, after each bitmap, compares the bitmap's aspect
     * ratio with its own current size and shrinks its layout params when the image would be too
     * tall; FIT_END then anchors the drawn image at the end of the view.
     */
    private void setIvCoverTypeFitX(Context context) {
        ivCover = new ImageView(context) {
            @Override
            public void setImageBitmap(Bitmap bm) {
                super.setImageBitmap(bm);
                Drawable d = getDrawable();
                if (d != null) {
                    float widthSize = this.getWidth();
                    float heightSize = this.getHeight();
                    float imgWidth = d.getIntrinsicWidth();
                    float imgHeight = d.getIntrinsicHeight();
                    // For example, a 300x200 view with a 200x400 image gives factor 0.5 and
                    // required height 600, which exceeds 200, so the params become width 100 and
                    // height 200; a 400x200 image gives factor 2 and height 150, so nothing
                    // changes.
                    float drawableFactor = imgWidth / imgHeight;
                    float requiredHeight = widthSize / drawableFactor;
                    // check that the requiredHeight is greater than the height set for GlideView or not
                    if (requiredHeight > heightSize) {
                        float newImgSize = drawableFactor * heightSize;
                        this.getLayoutParams().width = (int) newImgSize;
                        this.getLayoutParams().height = (int) heightSize;

                    }
                }
            }
        };
        ivCover.setScaleType(ImageView.ScaleType.FIT_END);
    }

    /**
     * Either setter hides the placeholder with GONE, so it no longer takes space; nothing in this
     * class shows it again.
     */
    public void setImage(Drawable drawable) {
        ivCover.setImageDrawable(drawable);
        ivBackground.setVisibility(View.GONE);
    }

    public void setBitmap(Bitmap bitmap) {
        ivCover.setImageBitmap(bitmap);
        ivBackground.setVisibility(View.GONE);
    }

    /**
     * Images set directly on the returned view do not hide the placeholder.
     */
    public ImageView getIvCover() {
        return ivCover;
    }
}
