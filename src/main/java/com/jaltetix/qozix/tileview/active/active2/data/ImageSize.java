package com.jaltetix.qozix.tileview.active.active2.data;

/**
 * The pixel size of an active item's image. Used as a map key by identity, so two items of the same
 * size stay apart.
 */
public class ImageSize {

    private final int mWidth;
    private final int mHeight;

    public ImageSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
