package com.jaltetix.qozix.tileview.tiles;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide;
import com.jaltetix.qozix.layouts.FixedLayout;

/**
 * One zoom tile of a page: its rectangle in the unscaled pixels of its detail level and its URL.
 * It shows itself in an ImageView loaded through the Glide instance (2), so tiles the
 * download service stored for the issue are found offline.
 */
public class Tile {

    private final int mLeft;
    private final int mTop;
    private final int mWidth;
    private final int mHeight;
    private final String mUrl;
    private String mMagazineId;
    private ImageView mImageView;

    public Tile(int left, int top, int width, int height, String url) {
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
        mUrl = url;
    }

    public void setMagazineId(String magazineId) {
        mMagazineId = magazineId;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Adds the tile's ImageView to the layer at its place and starts loading its image.
     */
    public void render(Context context, FixedLayout layer) {
        if (mImageView == null) {
            mImageView = new ImageView(context);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            layer.addView(mImageView, new FixedLayout.LayoutParams(mWidth, mHeight, mLeft, mTop));
            load(context, mImageView);
        }
    }

    /**
     * Loads the image; when another user of the Glide instance cancels all its requests
     * (the download service does on start), it loads again while the tile is still shown.
     */
    private void load(final Context context, final ImageView imageView) {
        Glide.with(context, 2)
                .load(new GlideImage(mUrl, mMagazineId))
                    .dontAnimate()
                .into(new GlideDrawableImageViewTarget(imageView) {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                        imageView.post(() -> {
                            if (mImageView == imageView) {
                                load(context, imageView);
                            }
                        });
                    }
                });
    }

    /**
     * Cancels the load and takes the ImageView off its layer.
     */
    public void destroy() {
        if (mImageView != null) {
            com.bumptech.glide.Glide.clear(mImageView);
            if (mImageView.getParent() != null) {
                ((ViewGroup) mImageView.getParent()).removeView(mImageView);
            }
            mImageView = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tile)) {
            return false;
        }
        Tile t = (Tile) o;
        return t.mLeft == mLeft && t.mTop == mTop && t.mWidth == mWidth && t.mHeight == mHeight
                && (mUrl == null ? t.mUrl == null : mUrl.equals(t.mUrl));
    }

    @Override
    public int hashCode() {
        int h = mLeft;
        h = 31 * h + mTop;
        h = 31 * h + mWidth;
        h = 31 * h + mHeight;
        return 31 * h + (mUrl == null ? 0 : mUrl.hashCode());
    }
}
