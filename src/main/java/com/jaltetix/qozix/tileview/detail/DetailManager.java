package com.jaltetix.qozix.tileview.detail;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the tile math of a page needs: the content size at scale 1, the page and magazine
 * sizes, the current scale, the viewport in scaled pixels and the current {@link DetailLevel}.
 * Listeners hear of scale and level changes.
 */
public class DetailManager {

    private double mScale = 1;
    private int mWidth;
    private int mHeight;
    private int mPageWidth;
    private int mPageHeight;
    private int mMagazineWidth;
    private int mMagazineHeight;
    private final Rect mViewport = new Rect();
    private DetailLevel mCurrentDetailLevel;
    private final DetailLevelPatternParser mDetailLevelPatternParser = new DetailLevelPatternParserDefault();
    private final List<DetailLevelEventListener> mDetailLevelEventListeners = new ArrayList<>();

    public double getScale() {
        return mScale;
    }

    public void setScale(double scale) {
        if (scale != mScale) {
            mScale = scale;
            for (DetailLevelEventListener listener : new ArrayList<>(mDetailLevelEventListeners)) {
                listener.onDetailScaleChanged(scale);
            }
        }
    }

    /**
     * Content size at scale 1, in the pixels of the detail level.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Page size in the page units of the magazine data.
     */
    public void setPageSize(int width, int height) {
        mPageWidth = width;
        mPageHeight = height;
    }

    public void setPageWidth(int pageWidth) {
        mPageWidth = pageWidth;
    }

    public void setPageHeight(int pageHeight) {
        mPageHeight = pageHeight;
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    public int getPageHeight() {
        return mPageHeight;
    }

    /**
     * Size of one magazine page in the pixels of zoom level 1.
     */
    public void setMagazineSize(int width, int height) {
        mMagazineWidth = width;
        mMagazineHeight = height;
    }

    /**
     * The magazine page height in page units, as the page height is: a single_spread page has one
     * block per magazine page height, counted the same way as by the download.
     */
    public int getMagazineHeight() {
        return mMagazineWidth > 0 ? (int) Math.round((double) mMagazineHeight * mPageWidth / mMagazineWidth) : mMagazineHeight;
    }

    public void updateViewport(int left, int top, int right, int bottom) {
        mViewport.set(left, top, right, bottom);
    }

    /**
     * The visible area in scaled content pixels. A copy: callers may change it.
     */
    public Rect getComputedViewport() {
        return new Rect(mViewport);
    }

    public DetailLevelPatternParser getDetailLevelPatternParser() {
        return mDetailLevelPatternParser;
    }

    public DetailLevel getCurrentDetailLevel() {
        return mCurrentDetailLevel;
    }

    /**
     * A page has one detail level, so the added level becomes the current one.
     */
    public void addDetailLevel(DetailLevel detailLevel) {
        mCurrentDetailLevel = detailLevel;
        for (DetailLevelEventListener listener : new ArrayList<>(mDetailLevelEventListeners)) {
            listener.onDetailLevelChanged();
        }
    }

    public void addDetailLevelEventListener(DetailLevelEventListener listener) {
        mDetailLevelEventListeners.add(listener);
    }
}
